/*
 * Lays out only the menu's own slots, nine to a row and centred. The game's chest screen also
 * shows the player's inventory below them. Hit-testing and drawing share left, top and rows.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the host's container screen: a chest panel with its title and a grid of slots,
 * nine a row. A click on a slot is sent to the server; ESC or the inventory key closes it.
 */
public class AbstractContainerScreen<T extends AbstractContainerMenu> {
    private static final int SLOT_SIZE = 18;

    public int width;
    public int height;
    protected final T menu;
    private final Component title;

    public AbstractContainerScreen(T menu, Component title, int width, int height) {
        this.menu = menu;
        this.title = title;
        this.width = width;
        this.height = height;
    }

    public Component getTitle() {
        return title;
    }

    public boolean keyPressed(KeyEvent event) {
        // E is fixed here, where the game checks the bound inventory key. Closing only drops the
        // screen and sends nothing to the server.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_E) {
            Minecraft.getInstance().gui.setScreen(null);
            return true;
        }
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int slot = slotAt(event.x(), event.y());
        if (slot < 0) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        ContainerInput input = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0 ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
        client.gameMode.handleContainerInput(menu.containerId, slot, event.button(), input, client.player);
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        graphics.fill(left() - 8, top() - 20, left() + 9 * SLOT_SIZE + 6, top() + rows() * SLOT_SIZE + 6, 0xFFC6C6C6);
        graphics.text(Minecraft.getInstance().font, title.getString(), left() - 1, top() - 13, 0xFF404040);
        int hovered = slotAt(mouseX, mouseY);
        for (int slot = 0; slot < menu.slots.size(); slot++) {
            int x = left() + slot % 9 * SLOT_SIZE;
            int y = top() + slot / 9 * SLOT_SIZE;
            graphics.fill(x, y, x + 16, y + 16, slot == hovered ? 0xFFA0A0A0 : 0xFF8B8B8B);
        }
    }

    /** The chest's own screen does nothing on a tick. */
    public void containerTick() {
    }

    /** The stand-in has nothing to let go of when the screen closes. */
    public void removed() {
    }

    private int left() {
        return (width - 9 * SLOT_SIZE) / 2;
    }

    private int top() {
        return (height - rows() * SLOT_SIZE) / 2;
    }

    private int rows() {
        return (menu.slots.size() + 8) / 9;
    }

    private int slotAt(double x, double y) {
        int column = (int) Math.floor((x - left()) / SLOT_SIZE);
        int row = (int) Math.floor((y - top()) / SLOT_SIZE);
        int slot = row * 9 + column;
        return column >= 0 && column < 9 && row >= 0 && slot < menu.slots.size() ? slot : -1;
    }
}
