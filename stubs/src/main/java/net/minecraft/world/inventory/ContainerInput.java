package net.minecraft.world.inventory;

/**
 * Stand-in for the host's kinds of container click.
 */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE
}
