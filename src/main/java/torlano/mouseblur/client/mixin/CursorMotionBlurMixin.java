/*
 * Draws a fading trail of white ghost cursors on Windows, after the injected screen method that
 * receives the mouse coordinates. The cursor state is re-read at most every 50 ms. The cursor
 * image is cached per handle. Positions go into a static deque holding at most 8 frames, none
 * older than 120 ms. Every frame except the newest is painted pixel by pixel as filled rectangles.
 * Because all state is static, it is shared by every screen; a second injection resets it.
 */
package torlano.mouseblur.client.mixin;

import torlano.mouseblur.client.cursor.WindowsCursor;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class CursorMotionBlurMixin {
    /**
     * Maximum number of frames kept. BLUR_TIME is the maximum frame age in ms, and STOP_TIMEOUT is
     * how long the mouse may stay still before the trail is cleared.
     */
    private static final int HISTORY_SIZE = 8;
    private static final long BLUR_TIME = 120L;
    private static final long STOP_TIMEOUT = 32L;
    private static final Deque<CursorFrame> HISTORY = new ArrayDeque<>();

    private static WindowsCursor.Image cursorImage;
    private static long cursorHandle;
    private static WindowsCursor.State cursorState;
    private static long lastStateRead;

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void mouseBlur$render(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        class_310 minecraft = class_310.method_1551();
        class_1041 window = minecraft.method_22683();
        if (window == null || !WindowsCursor.isSupported()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Throttles the native query to once per 50 ms; in between, the cached state is reused.
        if (cursorState == null || now - lastStateRead >= 50L) {
            cursorState = WindowsCursor.readState();
            lastStateRead = now;
        }

        WindowsCursor.State state = cursorState;
        // A hidden or unreadable cursor drops the trail, so no ghosts reappear when it comes back.
        if (state == null || !state.visible()) {
            HISTORY.clear();
            return;
        }

        // The image is re-read only when the handle changes or nothing is cached. On a failed
        // read, the old cache is left untouched.
        WindowsCursor.Image image = cursorHandle == state.handle() && cursorImage != null
                ? cursorImage : WindowsCursor.readImage(state.handle());
        if (image == null) {
            return;
        }

        cursorHandle = state.handle();
        cursorImage = image;

        // These ratios convert cursor-bitmap pixels into the units of mouseX and mouseY. For
        // example, 1280/2560 = 0.5 makes a 32-pixel cursor span 16 units.
        double scaleX = (double) window.method_4486() / window.method_4489();
        double scaleY = (double) window.method_4502() / window.method_4506();
        // Subtracting the scaled hotspot stores the image's top-left corner rather than the
        // pointer tip.
        double x = mouseX - image.hotspotX() * scaleX;
        double y = mouseY - image.hotspotY() * scaleY;
        CursorFrame last = HISTORY.peekLast();
        // A new frame is added only after a move of more than half a unit. Otherwise, once the
        // last move is over 32 ms old, the trail is cleared and nothing is drawn.
        if (last == null || Math.abs(last.x() - x) > 0.5 || Math.abs(last.y() - y) > 0.5) {
            HISTORY.addLast(new CursorFrame(x, y, now));
            while (HISTORY.size() > HISTORY_SIZE) {
                HISTORY.removeFirst();
            }
        } else if (now - last.time() > STOP_TIMEOUT) {
            HISTORY.clear();
            return;
        }

        // Frames are in time order, so removing from the front until one is young enough drops
        // every frame older than 120 ms.
        while (!HISTORY.isEmpty() && now - HISTORY.peekFirst().time() > BLUR_TIME) {
            HISTORY.removeFirst();
        }

        int index = 0;
        int size = HISTORY.size();
        for (CursorFrame frame : HISTORY) {
            // The newest frame is where the real cursor is, so it is not drawn
            if (index++ == size - 1) {
                break;
            }

            // Fades linearly from 72 at age 0 to 0 at 120 ms. A 60 ms old frame gets (1 - 0.5) *
            // 72 = 36.
            int alpha = Math.max(0, Math.min(72, (int) ((1.0 - (now - frame.time()) / (double) BLUR_TIME) * 72.0)));
            drawCursor(graphics, image, frame, alpha, scaleX, scaleY);
        }
    }

    /**
     * Clears the trail and the cached cursor data, so the next render starts from a fresh native
     * read.
     */
    @Inject(method = "method_25432", at = @At("HEAD"))
    private void mouseBlur$clear(CallbackInfo ci) {
        if (class_310.method_1551().method_22683() != null) {
            HISTORY.clear();
            cursorState = null;
            cursorImage = null;
            cursorHandle = 0L;
        }
    }

    private static void drawCursor(class_332 graphics, WindowsCursor.Image image, CursorFrame frame, int alpha, double scaleX, double scaleY) {
        drawCursor(graphics, image, frame, alpha, scaleX, scaleY, 0, 0);
    }

    /**
     * Paints each visible source pixel as a white rectangle, scaling its own alpha by the frame
     * alpha. Pixel alpha 255 with frame alpha 36 gives 36, while pixel alpha 3 with 72 gives 0 and
     * is skipped. Edges are rounded from the shared (sourceX + 1) positions, so neighbouring
     * rectangles meet without gaps.
     */
    private static void drawCursor(class_332 graphics, WindowsCursor.Image image, CursorFrame frame, int alpha, double scaleX, double scaleY, double offsetX, double offsetY) {
        for (int sourceY = 0; sourceY < image.height(); sourceY++) {
            for (int sourceX = 0; sourceX < image.width(); sourceX++) {
                int pixel = image.pixels()[sourceY * image.width() + sourceX];
                int pixelAlpha = (pixel >>> 24) * alpha / 255;
                if (pixelAlpha == 0) {
                    continue;
                }

                int left = (int) Math.round(frame.x() + offsetX + sourceX * scaleX);
                int top = (int) Math.round(frame.y() + offsetY + sourceY * scaleY);
                int right = (int) Math.round(frame.x() + offsetX + (sourceX + 1) * scaleX);
                int bottom = (int) Math.round(frame.y() + offsetY + (sourceY + 1) * scaleY);
                graphics.method_25294(left, top, right, bottom, (pixelAlpha << 24) | 0x00FFFFFF);
            }
        }
    }

    /**
     * x and y are the image's top-left corner in mouse units, and time is the capture time in ms.
     */
    @Environment(EnvType.CLIENT)
    private record CursorFrame(double x, double y, long time) {
    }
}
