/*
 * Holds one compile-time boolean flag, fixed at false, for other client code to read.
 */
package net.normetia.instruments.client;

public final class BuildFlags {
    public static final boolean AUTOPLAY_ENABLED = false;

    private BuildFlags() {
    }
}
