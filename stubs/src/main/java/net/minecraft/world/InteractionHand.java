package net.minecraft.world;

/**
 * Stand-in for the host's hands.
 */
public enum InteractionHand {
    MAIN_HAND
}
