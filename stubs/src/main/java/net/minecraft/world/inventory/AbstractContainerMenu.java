package net.minecraft.world.inventory;

import java.util.List;
import java.util.stream.IntStream;

/**
 * Stand-in for the host's container menu: the server's id for the open container and its slots.
 */
public class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots;

    public AbstractContainerMenu(int containerId, int slotCount) {
        this.containerId = containerId;
        this.slots = IntStream.range(0, slotCount).mapToObj(Slot::new).toList();
    }
}
