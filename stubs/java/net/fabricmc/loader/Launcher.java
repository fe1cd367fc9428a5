/*
 * Stand-in for Fabric Loader: reads fabric.mod.json, boots sponge-mixin for the client, loads the
 * game and mod classes through the mixin transformer, calls the client entrypoints and runs the
 * stand-in client, with JNA pointed at the Windows stand-in in target/native.
 */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.NativeLibrary;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private static final String[] PARENT_FIRST = {"java.", "jdk.", "org.spongepowered.", "org.objectweb.", "com.sun.jna.", "net.fabricmc."};
    static ClassLoader loader;
    private static JsonObject mod;

    /** Frames rendered, trail rectangles drawn in the last frame, and that frame. */
    public record Run(int frames, int rects, BufferedImage frame) {
    }

    /** Runs the client along the mouse path given as points x,y and writes the last frame to a PNG. */
    public static void main(String[] args) throws Exception {
        List<int[]> mouse = new ArrayList<>();
        for (String point : args) {
            String[] xy = point.split(",");
            mouse.add(new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
        }
        Run run = run(mouse, 16);
        File png = new File("target/frame.png");
        ImageIO.write(run.frame(), "png", png);
        System.out.println(run.frames() + " frames, " + run.rects() + " trail rectangles in the last frame, " + png);
    }

    /** Creates the client with its window, calls the client entrypoints, and runs the client. */
    public static synchronized Run run(Iterable<int[]> mouse, long frameMillis) throws Exception {
        boot();
        Class<?> window = loader.loadClass("net.minecraft.class_1041");
        Class<?> client = loader.loadClass("net.minecraft.class_310");
        Object minecraft = client.getConstructor(window, Iterable.class, long.class)
                .newInstance(window.getConstructor(int.class, int.class, int.class).newInstance(1280, 720, 2), mouse, frameMillis);
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        client.getMethod("method_1514").invoke(minecraft);
        return new Run(client.getField("frames").getInt(minecraft), client.getField("rects").getInt(minecraft),
                (BufferedImage) client.getField("frame").get(minecraft));
    }

    private static void boot() throws Exception {
        if (loader != null) {
            return;
        }
        // JNA reads os.name once, as it starts: start it before the name reports Windows.
        NativeLibrary.addSearchPath("user32", "target/native");
        NativeLibrary.addSearchPath("gdi32", "target/native");
        System.setProperty("os.name", "Windows 10");
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        loader = new ClassLoader(Launcher.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String prefix : PARENT_FIRST) {
                    if (name.startsWith(prefix)) {
                        return super.loadClass(name, resolve);
                    }
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                // Null bytes for a name that isn't found: mixin generates the classes it makes.
                byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
    }

    static byte[] classBytes(String name) {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
