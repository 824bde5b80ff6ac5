package net.minecraft.client.input;

/**
 * Stand-in for the host's mouse click: the place in GUI pixels, a GLFW button and modifier bits.
 */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
