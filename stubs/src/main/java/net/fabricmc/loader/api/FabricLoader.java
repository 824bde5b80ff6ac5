package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for the loader's API. The game folder is the system property GAME_DIR, which the
 * stand-in's launcher sets, or else the working folder.
 */
public final class FabricLoader {
    public static final String GAME_DIR = "fabric.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty(GAME_DIR, "")).toAbsolutePath().resolve("config");
    }
}
