package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the host's key mapping: a named key in a category, with the clicks not yet
 * consumed and whether the key is held. A bound mapping is reached by the host's key input.
 */
public class KeyMapping {
    private static final Map<Integer, KeyMapping> BOUND = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clicks;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Makes the mapping the one that its key reaches. */
    public static void bind(KeyMapping mapping) {
        BOUND.put(mapping.key, mapping);
    }

    public static Collection<KeyMapping> bound() {
        return BOUND.values();
    }

    static KeyMapping boundTo(int key) {
        return BOUND.get(key);
    }

    public boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    void click() {
        clicks++;
    }

    void setDown(boolean down) {
        this.down = down;
    }

    public String getName() {
        return name;
    }

    public int key() {
        return key;
    }

    public Category category() {
        return category;
    }

    public record Category(Identifier id) {
        private static final Set<Identifier> REGISTERED = new HashSet<>();

        public static Category register(Identifier id) {
            if (!REGISTERED.add(id)) {
                throw new IllegalArgumentException("Key mapping category registered twice: " + id);
            }
            return new Category(id);
        }
    }
}
