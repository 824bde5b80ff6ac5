package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Stand-in for the client's side of the server connection: each call prints one line with what
 * the server would receive.
 */
public final class MultiPlayerGameMode {
    public void useItem(LocalPlayer player, InteractionHand hand) {
        System.out.println("useItem player=" + player + " hand=" + hand);
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, LocalPlayer player) {
        System.out.println("handleContainerInput containerId=" + containerId + " slot=" + slot
                + " button=" + button + " input=" + input + " player=" + player);
    }
}
