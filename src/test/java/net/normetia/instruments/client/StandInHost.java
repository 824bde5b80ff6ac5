package net.normetia.instruments.client;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Starts the mod the way a player does, through the stand-in host's launcher in a game folder,
 * and feeds it events.
 */
final class StandInHost implements AutoCloseable {
    private final Path frame;
    private final Process process;
    private final Writer events;
    private final BufferedReader output;
    private BufferedImage image;

    StandInHost(Path gameDir) throws IOException {
        frame = gameDir.resolve("frame.png");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.fabricmc.loader.impl.Launch", gameDir.toString())
                .redirectErrorStream(true).start();
        events = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Sends the events and then a shot; returns what the host printed before the shot. */
    List<String> run(String... lines) throws IOException {
        image = null;
        for (String line : lines) {
            events.write(line + "\n");
        }
        events.write("shot " + frame + "\n");
        events.flush();
        List<String> printed = new ArrayList<>();
        for (String line = output.readLine(); ; line = output.readLine()) {
            if (line == null) {
                throw new IllegalStateException("the host ended: " + printed);
            }
            if (line.startsWith("shot ")) {
                return printed;
            }
            printed.add(line);
        }
    }

    /** The colour of a pixel of the last shot. */
    int pixel(int x, int y) throws IOException {
        if (image == null) {
            image = ImageIO.read(frame.toFile());
        }
        return image.getRGB(x, y);
    }

    /**
     * The pixel of the last shot, once it has the colour of a timed flash: while it has not, the
     * event that lights the flash is sent again, up to ten shots in all.
     */
    int flashPixel(int x, int y, int colour, String event) throws IOException {
        for (int tries = 1; tries < 10 && pixel(x, y) != colour; tries++) {
            run(event);
        }
        return pixel(x, y);
    }

    /** The strings that a "text" event printed. */
    static List<String> texts(List<String> printed) {
        return printed.stream().filter(line -> line.startsWith("text "))
                .map(line -> line.split(" ", 5)[4]).toList();
    }

    /** The container clicks that the server received, as "slot button input". */
    static List<String> clicks(List<String> printed) {
        return printed.stream().filter(line -> line.startsWith("handleContainerInput "))
                .map(line -> line.replaceAll(".* slot=(\\d+) button=(\\d) input=(\\w+) .*", "$1 $2 $3")).toList();
    }

    @Override
    public void close() throws Exception {
        events.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
