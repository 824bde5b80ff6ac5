package net.minecraft.client.player;

/**
 * Stand-in for the player on this client.
 */
public record LocalPlayer(String name) {
    @Override
    public String toString() {
        return name;
    }
}
