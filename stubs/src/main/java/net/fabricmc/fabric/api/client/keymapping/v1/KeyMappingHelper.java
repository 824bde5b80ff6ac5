package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/**
 * Stand-in for the host API's key mapping registration: binds the mapping to its key.
 */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        KeyMapping.bind(mapping);
        return mapping;
    }
}
