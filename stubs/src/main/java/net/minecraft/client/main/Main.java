package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in for the game's client loop: one input event a line from standard input, until its end.
 * <pre>
 * press KEY [shift] [ctrl]        a key pressed and let go
 * down KEY [shift] [ctrl]         a key pressed and held
 * up KEY                          a held key let go
 * tick [N]                        N game ticks (1)
 * open TITLE [SLOTS]              the server opens a container (54 slots)
 * click X Y [right] [shift] [ctrl] a mouse click at X Y, in GUI pixels
 * move X Y                        the mouse moves to X Y
 * shot FILE                       writes a frame to the PNG file FILE
 * text                            prints each text of a frame: text X Y AARRGGBB STRING
 * keys                            prints each bound key mapping, as the controls list shows it
 * </pre>
 * KEY is a GLFW key name without GLFW_KEY_ (Z, 2, SPACE, ESCAPE, PAGE_UP, ...). Lines starting
 * with # are comments.
 */
public final class Main {
    private final Minecraft client = Minecraft.getInstance();
    private final Map<String, Integer> keyCodes = new HashMap<>();
    private final Map<Integer, String> keyNames = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Main main = new Main();
        main.readKeyNames();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String event = line.strip();
            if (event.isEmpty() || event.startsWith("#")) {
                continue;
            }
            try {
                main.run(event);
            } catch (RuntimeException exception) {
                System.out.println("bad event '" + event + "': " + exception);
            }
            System.out.flush();
        }
    }

    private void run(String event) throws IOException {
        List<String> words = Arrays.asList(event.split("\\s+"));
        String rest = event.substring(words.get(0).length()).strip();
        switch (words.get(0)) {
            case "press" -> {
                client.keyDown(key(words.get(1)), modifiers(words));
                client.keyUp(key(words.get(1)));
            }
            case "down" -> client.keyDown(key(words.get(1)), modifiers(words));
            case "up" -> client.keyUp(key(words.get(1)));
            case "tick" -> {
                for (int tick = words.size() > 1 ? Integer.parseInt(words.get(1)) : 1; tick > 0; tick--) {
                    client.tick();
                }
            }
            case "open" -> {
                String last = words.get(words.size() - 1);
                boolean counted = words.size() > 2 && last.chars().allMatch(Character::isDigit);
                client.openContainer(counted ? rest.substring(0, rest.length() - last.length()).strip() : rest,
                        counted ? Integer.parseInt(last) : 54);
            }
            case "click" -> client.click(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)),
                    words.contains("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT, modifiers(words));
            case "move" -> client.moveMouse(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)));
            case "shot" -> {
                BufferedImage image = frame();
                client.render(image);
                Path file = Path.of(rest).toAbsolutePath();
                Files.createDirectories(file.getParent());
                ImageIO.write(image, "png", file.toFile());
                System.out.println("shot " + file);
            }
            case "text" -> client.render(frame()).texts().forEach(System.out::println);
            case "keys" -> printKeys();
            default -> System.out.println("unknown event: " + event);
        }
    }

    private static BufferedImage frame() {
        return new BufferedImage(Minecraft.WIDTH, Minecraft.HEIGHT, BufferedImage.TYPE_INT_ARGB);
    }

    private int key(String name) {
        Integer code = keyCodes.get(name.toUpperCase());
        if (code == null) {
            throw new IllegalArgumentException("no GLFW key named " + name);
        }
        return code;
    }

    private static int modifiers(List<String> words) {
        return (words.contains("shift") ? GLFW.GLFW_MOD_SHIFT : 0) | (words.contains("ctrl") ? GLFW.GLFW_MOD_CONTROL : 0);
    }

    /** The key names are the GLFW_KEY_ constants, read from GLFW's class file. */
    private void readKeyNames() throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer code) {
                        keyCodes.put(name.substring("GLFW_KEY_".length()), code);
                        keyNames.putIfAbsent(code, name.substring("GLFW_KEY_".length()));
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
    }

    /** One line a mapping: category, name and key, named from the mods' en_us language files. */
    private void printKeys() throws IOException {
        Map<String, String> names = new HashMap<>();
        for (URL modFile : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(modFile.openStream(), StandardCharsets.UTF_8)) {
                String id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
                InputStream lang = Main.class.getClassLoader().getResourceAsStream("assets/" + id + "/lang/en_us.json");
                if (lang != null) {
                    try (Reader langReader = new InputStreamReader(lang, StandardCharsets.UTF_8)) {
                        JsonObject entries = JsonParser.parseReader(langReader).getAsJsonObject();
                        entries.keySet().forEach(key -> names.put(key, entries.get(key).getAsString()));
                    }
                }
            }
        }
        for (KeyMapping mapping : KeyMapping.bound()) {
            String category = "key.category." + mapping.category().id().namespace() + "." + mapping.category().id().path();
            System.out.println("key " + mapping.category().id() + " \"" + names.getOrDefault(category, category) + "\" "
                    + mapping.getName() + " \"" + names.getOrDefault(mapping.getName(), mapping.getName()) + "\" "
                    + keyNames.get(mapping.key()));
        }
    }
}
