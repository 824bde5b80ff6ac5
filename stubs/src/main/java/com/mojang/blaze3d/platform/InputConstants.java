package com.mojang.blaze3d.platform;

/**
 * Stand-in for the host's input kinds.
 */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
