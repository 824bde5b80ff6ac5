package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the loader's game class loader: child first, and every class it defines goes
 * through Mixin's transformer. The JDK, Mixin, ASM and the launcher itself come from the parent.
 */
final class TransformingClassLoader extends URLClassLoader {
    private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "net.fabricmc.loader.impl.");

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(URL[] classPath, ClassLoader parent, IMixinTransformer transformer) {
        super(classPath, parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                // A class with no file may be one that Mixin generates, such as a mixin's
                // inner class; if it is not, the parent looks for it.
                byte[] bytes = transformer.transformClassBytes(name, name, classFile(name));
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] classFile(String name) {
        URL file = findResource(name.replace('.', '/') + ".class");
        if (file == null) {
            return null;
        }
        try (InputStream in = file.openStream()) {
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
