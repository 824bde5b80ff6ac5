package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the host's GUI drawing: fills and text go straight into one frame image. Colours
 * are ARGB and blend over what is there, so a colour with alpha 0 draws nothing. Every text it
 * draws is also kept, with its place and colour, for the client loop's "text" event.
 */
public final class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++) {
            for (int x = Math.min(x1, x2); x < Math.max(x1, x2); x++) {
                blend(image, x, y, color);
            }
        }
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(String.format("text %d %d %08x %s", x, y, color, text));
        font.draw(image, text, x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** The texts drawn so far, one line each: "text X Y AARRGGBB STRING". */
    public List<String> texts() {
        return texts;
    }

    static void blend(BufferedImage image, int x, int y, int color) {
        int alpha = color >>> 24;
        if (alpha == 0 || x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return;
        }
        int under = image.getRGB(x, y);
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int top = color >> shift & 0xFF;
            int bottom = under >> shift & 0xFF;
            result |= (top * alpha + bottom * (255 - alpha)) / 255 << shift;
        }
        image.setRGB(x, y, result);
    }
}
