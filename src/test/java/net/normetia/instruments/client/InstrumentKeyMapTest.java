/*
 * Checks that InstrumentKeyMap reads config/instruments/keymap.json under the game folder, uses an
 * edited layout for both slot lookup and labels, writes a default file on first start, and returns
 * to the default layout when a file breaks a rule. The map's state is static, so each test goes
 * through load. load sets the game folder property, writes the file, resets the octave offset and
 * only then calls loadConfig. The property must come first because the config folder is derived
 * from it.
 */
package net.normetia.instruments.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.lwjgl.glfw.GLFW;

/** The keymap config. */
class InstrumentKeyMapTest {
    /**
     * The default key of each binding, in layout order; index i pairs with SLOTS[i], so Z plays
     * slot 49 and S plays slot 41.
     */
    static final String[] KEYS = "Z S X D C V G B H N J M Q 2 W 3 E R 5 T 6 Y 7 U".split(" ");
    static final int[] SLOTS = {49, 41, 50, 42, 51, 52, 37, 46, 38, 47, 39, 48, 22, 14, 23, 15, 24, 25, 10, 19, 11, 20, 12, 21};

    @TempDir
    Path gameDir;

    /** The default layout with the first entry on key A, labelled "a1". */
    static List<String> editedBindings() {
        // Builds one JSON object per binding by joining strings; entry 0 uses the lowercase key
        // "a" with label "a1", so the tests also expect a lowercase key name to resolve to
        // GLFW_KEY_A.
        List<String> bindings = new ArrayList<>();
        for (int index = 0; index < KEYS.length; index++) {
            bindings.add("{\"key\": \"" + (index == 0 ? "a" : KEYS[index]) + "\", \"slot\": " + SLOTS[index]
                    + ", \"label\": \"" + (index == 0 ? "a1" : KEYS[index]) + "\"}");
        }
        return bindings;
    }

    static String keymap(List<String> bindings) {
        return "{\"bindings\": [" + String.join(",\n", bindings) + "]}";
    }

    void load(String json) throws IOException {
        System.setProperty(FabricLoader.GAME_DIR, gameDir.toString());
        Path file = gameDir.resolve("config/instruments/keymap.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        // Resets the static octave offset so a shift left by an earlier test cannot move the slots
        // looked up below.
        InstrumentKeyMap.setOctaveOffset(0);
        InstrumentKeyMap.loadConfig();
    }

    @Test
    void editedLayoutIsUsedForPlayingAndLabels() throws IOException {
        load(keymap(editedBindings()));
        assertEquals(49, InstrumentKeyMap.slotForKey(GLFW.GLFW_KEY_A));
        // Z lost its binding to A, so it plays nothing and reports -1.
        assertEquals(-1, InstrumentKeyMap.slotForKey(GLFW.GLFW_KEY_Z));
        assertEquals("a1", InstrumentKeyMap.displayLabelForSlot(49));
        assertEquals("a1", InstrumentKeyMap.note(0, 4).keyLabel());
    }

    @Test
    void firstStartWritesTheDefaultsThatLoadBack() throws IOException {
        // No keymap file exists yet, so loadConfig writes one with the defaults.
        System.setProperty(FabricLoader.GAME_DIR, gameDir.toString());
        InstrumentKeyMap.loadConfig();
        Path file = gameDir.resolve("config/instruments/keymap.json");
        assertTrue(Files.exists(file));
        // Swaps the default Z entry for one on key A with no label; the search text must match the
        // written file exactly, or slot 49 would still be labelled Z and the check below would
        // fail.
        load(Files.readString(file).replace("{\"key\": \"Z\", \"slot\": 49, \"label\": \"Z\"}",
                "{\"key\": \"A\", \"slot\": 49}"));
        // A missing label falls back to the key name.
        assertEquals("A", InstrumentKeyMap.displayLabelForSlot(49));
    }

    @ParameterizedTest
    @ValueSource(strings = {"count", "order", "duplicate", "unknown", "blank", "broken", "type", "array"})
    void aLayoutThatBreaksTheRulesFallsBackToTheDefaults(String fault) throws IOException {
        List<String> bindings = editedBindings();
        // Each case breaks one rule: count keeps 23 of 24 entries, order swaps entries 1 and 2,
        // duplicate binds X twice, unknown uses a key name with no match, blank gives a
        // whitespace-only label, broken cuts the JSON after 60 characters, type writes the slot as
        // a string, and array wraps the whole object in a list.
        String json = switch (fault) {
            case "count" -> keymap(bindings.subList(0, 23));
            case "order" -> keymap(swapped(bindings));
            case "duplicate" -> keymap(replaced(bindings, 1, "{\"key\": \"X\", \"slot\": 41, \"label\": \"S\"}"));
            case "unknown" -> keymap(replaced(bindings, 1, "{\"key\": \"NOPE\", \"slot\": 41, \"label\": \"S\"}"));
            case "blank" -> keymap(replaced(bindings, 1, "{\"key\": \"S\", \"slot\": 41, \"label\": \"  \"}"));
            case "broken" -> keymap(bindings).substring(0, 60);
            case "type" -> keymap(replaced(bindings, 1, "{\"key\": \"S\", \"slot\": \"41\", \"label\": \"S\"}"));
            default -> "[" + keymap(bindings) + "]";
        };
        load(json);
        // Every fault falls back to the whole default layout, not a partly edited one: A is
        // unbound, Z plays 49 and is labelled Z. The fault name tags any failure.
        assertEquals(-1, InstrumentKeyMap.slotForKey(GLFW.GLFW_KEY_A), fault);
        assertEquals(49, InstrumentKeyMap.slotForKey(GLFW.GLFW_KEY_Z), fault);
        assertEquals("Z", InstrumentKeyMap.displayLabelForSlot(49), fault);
    }

    /**
     * Returns a copy with entries 1 and 2 exchanged, leaving the given list untouched.
     */
    static List<String> swapped(List<String> bindings) {
        List<String> result = new ArrayList<>(bindings);
        result.set(1, bindings.get(2));
        result.set(2, bindings.get(1));
        return result;
    }

    static List<String> replaced(List<String> bindings, int index, String binding) {
        List<String> result = new ArrayList<>(bindings);
        result.set(index, binding);
        return result;
    }
}
