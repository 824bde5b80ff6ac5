package net.minecraft.network.chat;

/**
 * Stand-in for the host's chat component: plain text only.
 */
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
