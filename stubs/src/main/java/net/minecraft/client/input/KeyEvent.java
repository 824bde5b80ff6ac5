package net.minecraft.client.input;

/**
 * Stand-in for the host's key event: a GLFW key code and GLFW modifier bits.
 */
public record KeyEvent(int key, int modifiers) {
}
