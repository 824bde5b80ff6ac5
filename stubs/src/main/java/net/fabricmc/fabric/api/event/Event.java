package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an event of the host's API: the listeners registered to it, in order.
 */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
