package net.minecraft.world.inventory;

/**
 * Stand-in for one slot of a container menu.
 */
public record Slot(int index) {
}
