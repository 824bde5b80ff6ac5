/*
 * Starts the client as the mod loader would, but it finds mods only by the fabric.mod.json files
 * on the class path, and runs their client entrypoints before the game's main rather than during
 * game start-up.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for the loader's launcher. Reads every fabric.mod.json on the class path, hands their
 * mixin configs to Mixin, loads the game and the mods through a class loader that runs Mixin's
 * transformer, calls each "client" entrypoint's onInitializeClient and then starts the game's
 * client loop. The one argument, if given, is the game folder; else it is the working folder.
 */
public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty(FabricLoader.GAME_DIR, Path.of(args.length > 0 ? args[0] : "").toAbsolutePath().toString());
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        List<JsonObject> mods = new ArrayList<>();
        for (URL modFile : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(modFile.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }

        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            // Each mixins entry must be a string here. Fabric Loader also accepts an object naming
            // the config and its environment.
            for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins").asList() : List.<JsonElement>of()) {
                Mixins.addConfiguration(config.getAsString());
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        ClientSideAgent.enterDefaultPhase();

        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        TransformingClassLoader loader = new TransformingClassLoader(classPath.toArray(URL[]::new),
                Launch.class.getClassLoader(), StandInMixinService.createTransformer());
        StandInMixinService.gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        Class<?> initializer = loader.loadClass("net.fabricmc.api.ClientModInitializer");
        // Only "client" entrypoints run, each given as a plain class name. Fabric Loader runs
        // "main" entrypoints first and also accepts entries with an adapter.
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                Object instance = loader.loadClass(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
                initializer.getMethod("onInitializeClient").invoke(instance);
            }
        }
        loader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
