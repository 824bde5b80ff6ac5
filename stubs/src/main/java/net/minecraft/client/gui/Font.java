package net.minecraft.client.gui;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the host's font: a fixed 5x7 pixel font, six pixels a character, drawn straight
 * into the stand-in's frame image. A character it has no glyph for is drawn as a box.
 */
public final class Font {
    private static final int ADVANCE = 6;
    private static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u2022\u2026\u2191\u2193\u2190\u2192\u00fc\u00e9";
    /** Seven rows a glyph, one base-32 digit a row, the high bit at the left. */
    private static final String GLYPHS =
            "00000004444404aa00000aavavaa4fke5u4pq248bjcic8lid44000002488842842224804lel40044v440" +
            "0000448000v0000000004122488gehjlphe4c4444eeh168gvu11e11u26aiv22vgu11heegguhhev124888" +
            "ehhehheehhf11e04404400440448248g84200v0v008421248eh12404ehnlngeehhvhhhuhhuhhuehggghe" +
            "uhhhhhuvgguggvvggugggfggjhhehhhvhhhe44444e11111hehikokihggggggvhrlhhhhhpljhhhehhhhhe" +
            "uhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhaa4hhhllrhha444ahha44444v1248gve88888e" +
            "g884221e22222e4ah0000000000v840000000e1fhfggmphhu00egghe11djhhf00ehvge68u88880fhhf1u" +
            "ggmphhh40c444e20622icggikokic44444e00qllhh00mphhh00ehhhe00uhugg00fhf1100mpggg00fge1u" +
            "88u889600hhhjd00hhha400hhlla00ha4ah00hhf1u00v248v244844244444448442448008l20000eee00" +
            "000000l4el44444444le4048v840042v240a0hhhjd24ehvge";

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    void draw(BufferedImage image, String text, int x, int y, int color) {
        int left = x;
        for (int codePoint : text.codePoints().toArray()) {
            int glyph = CHARS.indexOf(codePoint);
            for (int row = 0; row < 7; row++) {
                int bits = glyph < 0 ? (row == 0 || row == 6 ? 31 : 17)
                        : Character.digit(GLYPHS.charAt(glyph * 7 + row), 32);
                for (int column = 0; column < 5; column++) {
                    if ((bits & (16 >> column)) != 0) {
                        GuiGraphicsExtractor.blend(image, left + column, y + row, color);
                    }
                }
            }
            left += ADVANCE;
        }
    }
}
