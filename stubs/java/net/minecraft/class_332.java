// Stand-in for Minecraft's draw context (class_332): an opaque canvas in GUI units.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_332 {
    public final BufferedImage image;
    public int rects;

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** Fills the rectangle, blending the ARGB colour over the canvas (source over). */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        rects++;
        int alpha = argb >>> 24;
        for (int y = Math.max(0, Math.min(y1, y2)); y < Math.min(image.getHeight(), Math.max(y1, y2)); y++) {
            for (int x = Math.max(0, Math.min(x1, x2)); x < Math.min(image.getWidth(), Math.max(x1, x2)); x++) {
                int under = image.getRGB(x, y);
                int blended = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    blended |= (((argb >> shift & 0xFF) * alpha + (under >> shift & 0xFF) * (255 - alpha)) / 255) << shift;
                }
                image.setRGB(x, y, blended);
            }
        }
    }
}
