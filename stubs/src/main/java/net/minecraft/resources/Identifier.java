package net.minecraft.resources;

/**
 * Stand-in for the host's namespaced identifier, written "namespace:path".
 */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
