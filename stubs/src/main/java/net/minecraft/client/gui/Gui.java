package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Stand-in for the host's GUI: the screen that is open, if any. Replacing a screen closes it.
 */
public final class Gui {
    private AbstractContainerScreen<?> screen;

    public AbstractContainerScreen<?> screen() {
        return screen;
    }

    public void setScreen(AbstractContainerScreen<?> next) {
        AbstractContainerScreen<?> closing = screen;
        screen = next;
        if (closing != null) {
            closing.removed();
        }
    }
}
