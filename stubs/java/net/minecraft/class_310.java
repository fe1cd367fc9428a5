// Stand-in for Minecraft's client (class_310): the single client, its window, and a run loop that
// renders a screen once per mouse position, about one frame every frameMillis, then closes it.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_310 {
    private static class_310 instance;
    private final class_1041 window;
    private final Iterable<int[]> mouse;
    private final long frameMillis;
    public int frames;
    public int rects;
    public BufferedImage frame;

    public class_310(class_1041 window, Iterable<int[]> mouse, long frameMillis) {
        this.window = window;
        this.mouse = mouse;
        this.frameMillis = frameMillis;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void method_1514() throws InterruptedException {
        class_437 screen = new class_437();
        for (int[] position : mouse) {
            if (frames > 0) {
                Thread.sleep(frameMillis);
            }
            class_332 graphics = new class_332(window.method_4486(), window.method_4502());
            screen.method_25394(graphics, position[0], position[1], 0);
            frames++;
            rects = graphics.rects;
            frame = graphics.image;
        }
        screen.method_25432();
    }
}
