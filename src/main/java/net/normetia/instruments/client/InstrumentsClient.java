/*
 * Client entry point. It loads the keymap and the song library, registers four rebindable keys
 * under one category, and polls them at the end of every client tick. The use key triggers
 * main-hand item use, the sustain key drives InstrumentKeyMap's pedal flag, and the octave keys
 * set InstrumentKeyMap's offset. The key mapping fields are assigned in onInitializeClient before
 * the tick callback that reads them is registered.
 */
package net.normetia.instruments.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

public final class InstrumentsClient implements ClientModInitializer {
    private static KeyMapping useInstrument;
    private static KeyMapping sustainPedal;
    private static KeyMapping octaveUp;
    private static KeyMapping octaveDown;

    @Override
    public void onInitializeClient() {
        // Loaded first, so bindings exist before any tick handler consults them.
        InstrumentKeyMap.loadConfig();
        SongLibrary.initialize();
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("instruments", "studio"));
        useInstrument = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.instruments.use",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_I,
                category
        ));
        sustainPedal = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.instruments.sustain",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_SPACE,
                category
        ));
        octaveUp = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.instruments.octave_up",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_PAGE_UP,
                category
        ));
        octaveDown = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.instruments.octave_down",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_PAGE_DOWN,
                category
        ));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Draining consumeClick handles every press queued since the last tick, not just one.
            while (useInstrument.consumeClick()) {
                useHeldInstrument(client);
            }
            // The pedal counts only while a player exists and a screen is open. It is rewritten
            // every tick, so closing the screen releases it.
            boolean sustainDown = client.player != null && client.gui.screen() != null && sustainPedal.isDown();
            InstrumentKeyMap.setSustainPedalDown(sustainDown);
            // Octave keys set absolute values, 12 or 0, rather than stepping, so repeated presses
            // change nothing further.
            while (octaveUp.consumeClick()) {
                InstrumentKeyMap.setOctaveOffset(12);
            }
            while (octaveDown.consumeClick()) {
                InstrumentKeyMap.setOctaveOffset(0);
            }
        });
    }

    private static void useHeldInstrument(Minecraft client) {
        // Skips when a screen is open or no player or game mode exists; otherwise the main-hand
        // item is used as with a normal use action.
        if (client.gui.screen() != null || client.player == null || client.gameMode == null) {
            return;
        }
        client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND);
    }
}
