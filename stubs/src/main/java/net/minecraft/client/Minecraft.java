package net.minecraft.client;

import java.awt.image.BufferedImage;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for the game client, already joined to a server: the player, the connection, the open
 * screen, and the host's handling of keys, clicks, ticks and frames. The GUI is WIDTH by HEIGHT
 * GUI pixels.
 */
public final class Minecraft {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player = new LocalPlayer("Player");
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    private int lastContainerId;
    private int mouseX;
    private int mouseY;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** A key goes to the open screen first; a key that no screen takes clicks its mapping. */
    public void keyDown(int key, int modifiers) {
        AbstractContainerScreen<?> screen = gui.screen();
        boolean taken = screen != null && screen.keyPressed(new KeyEvent(key, modifiers));
        KeyMapping mapping = KeyMapping.boundTo(key);
        if (mapping != null) {
            if (!taken) {
                mapping.click();
            }
            mapping.setDown(true);
        }
    }

    public void keyUp(int key) {
        KeyMapping mapping = KeyMapping.boundTo(key);
        if (mapping != null) {
            mapping.setDown(false);
        }
    }

    public void click(int x, int y, int button, int modifiers) {
        mouseX = x;
        mouseY = y;
        if (gui.screen() != null) {
            gui.screen().mouseClicked(new MouseButtonEvent(x, y, button, modifiers), false);
        }
    }

    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
        if (gui.screen() != null) {
            gui.screen().containerTick();
        }
    }

    /** What the server does when it opens a container for the player. */
    public void openContainer(String title, int slotCount) {
        AbstractContainerMenu menu = new AbstractContainerMenu(++lastContainerId, slotCount);
        gui.setScreen(new AbstractContainerScreen<>(menu, Component.literal(title), WIDTH, HEIGHT));
    }

    /** Draws one frame: the world behind as a plain colour, then the open screen. */
    public GuiGraphicsExtractor render(BufferedImage image) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        graphics.fill(0, 0, WIDTH, HEIGHT, 0xFF4E7A3A);
        if (gui.screen() != null) {
            gui.screen().extractRenderState(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }
}
