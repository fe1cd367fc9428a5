/*
 * Tests the mouse-trail mod end to end. Each test drives Launcher.run with a mouse path along y =
 * 100 and a frame interval, then checks the last frame, its count of trail rectangles, or the
 * native cursor read through user32 via JNA. Copies are white blended over a black canvas, so a
 * pixel's grey level equals the copy's alpha. Tests that change the cursor, its visibility or
 * os.name set them back before returning.
 */
package torlano.mouseblur.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.loader.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torlano.mouseblur.client.cursor.WindowsCursor;

/** Runs the mod as the stand-in loader joins it. The stand-in arrow is 16x16, hotspot (2, 4). */
class MouseBlurTest {
    /**
     * Win32 predefined cursor ids, passed as integer resources to LoadCursorW with a null module.
     */
    private static final Pointer IDC_ARROW = Pointer.createConstant(32512);
    private static final Pointer IDC_IBEAM = Pointer.createConstant(32513);

    @BeforeAll
    static void loadTheGame() throws Exception {
        // Boots the loader and mixins once, with no sleep between frames, so every later run
        // reuses the same class loader.
        run(0, 100, 110);
    }

    @Test
    void movingTheMouseDrawsFadingWhiteCopiesBehindIt() throws Exception {
        // At GUI scale 1/2 the hotspot (2, 4) becomes (1, 2), so the copy for mouse (100, 100) has
        // its tip at (99, 98).
        Launcher.Run run = run(16, 100, 110, 120, 130, 140);
        int previous = 0;
        for (int x = 100; x < 140; x += 10) {
            int level = tip(run, x);
            // White at alpha a over black blends to (255 * a + 0) / 255 = a, so 72 is the
            // brightest allowed grey.
            assertTrue(level > previous && level <= 72, "newer copies brighter, alpha at most 72");
            previous = level;
            assertEquals(0, run.frame().getRGB(x - 2, 98) & 0xFFFFFF, "nothing left of the tip");
            assertEquals(0, run.frame().getRGB(x - 1, 97) & 0xFFFFFF, "nothing above the tip");
        }
        // The current mouse point gets no copy; only earlier points do.
        assertEquals(0, tip(run, 140), "no copy at the newest position");
    }

    @Test
    void closingTheScreenClearsTheTrail() throws Exception {
        run(16, 100, 110, 120);
        // A fresh one-frame run still draws zero, so the earlier run's trail did not carry over
        // once its screen closed.
        assertEquals(0, run(16, 200).rects());
    }

    @Test
    void readsTheCursorAndItsImage() throws Exception {
        // Counted before reading, so the last assert shows readImage leaves no GDI objects behind.
        int objects = gdiObjects();
        WindowsCursor.State state = WindowsCursor.readState();
        assertTrue(state.visible());
        assertEquals(Pointer.nativeValue(user32("LoadCursorW", null, IDC_ARROW)), state.handle());
        WindowsCursor.Image image = WindowsCursor.readImage(state.handle());
        // Width, height and hotspot of the 16x16 arrow.
        assertEquals(List.of(16, 16, 2, 4), List.of(image.width(), image.height(), image.hotspotX(), image.hotspotY()));
        // Top-down: the tip, then transparent beside it; BGRA bytes 00 80 FF 80 inside.
        assertEquals(List.of(0xFF000000, 0, 0x80FF8000), List.of(image.pixels()[0], image.pixels()[1], image.pixels()[33]));
        // Handle 0 gives no image.
        assertNull(WindowsCursor.readImage(0));
        assertNull(WindowsCursor.readImage(Pointer.nativeValue(user32("LoadCursorW", null, IDC_IBEAM))), "monochrome");
        assertEquals(objects, gdiObjects(), "the icon's bitmaps deleted");
    }

    @Test
    void aHiddenCursorDrawsNothingAndResetsTheTrail() throws Exception {
        // The cursor is polled at most every 50 ms: hidden after the first frame, found hidden by
        // the third, shown again and found so by the fourth, while the second's point is young.
        Launcher.Run run = Launcher.run(() -> IntStream.range(0, 4).mapToObj(i -> {
            // The iterator is lazy, so these calls run just before each frame renders; frame 1
            // hides the cursor and frame 3 shows it again.
            if (i % 2 == 1) {
                user32("ShowCursor", i == 3);
            }
            // Frames render at about 0, 30, 60 and 115 ms.
            sleep(i == 0 ? 0 : i < 3 ? 30 : 55);
            return new int[]{100 + 10 * i, 100};
        }).iterator(), 0);
        assertEquals(0, run.rects());
    }

    @Test
    void drawsNothingWithoutAColourCursorOrOffWindows() throws Exception {
        // SetCursor returns the previous cursor, kept so it can be restored below.
        Pointer arrow = user32("SetCursor", user32("LoadCursorW", null, IDC_IBEAM));
        assertEquals(0, run(16, 100, 110, 120).rects());
        user32("SetCursor", arrow);
        // With the name not reporting Windows, nothing is drawn; the old name is restored after.
        System.setProperty("os.name", "Linux");
        assertEquals(0, run(16, 100, 110, 120).rects());
        System.setProperty("os.name", "Windows 10");
    }

    @Test
    void theTrailKeepsAtMostEightPointsUnder120MsOldWhileTheMouseMoves() throws Exception {
        // The last move is at 32 ms; frames at 48, 64 and 80 ms find the mouse still for 48 ms.
        assertEquals(0, run(16, 100, 110, 120, 120, 120, 120).rects(), "at rest for over 32 ms");
        // Twelve points 100 to 210 a millisecond apart; the newest 8 are 140 to 210, and 210 is
        // the mouse itself, so copies cover 140 to 200.
        Launcher.Run fast = run(1, IntStream.range(0, 12).map(i -> 100 + 10 * i).toArray());
        assertEquals(List.of(0, true), List.of(tip(fast, 130), tip(fast, 140) > 0), "the newest 8 points");
        // Frames at 0, 45, 90 and 135 ms: at the last, x = 100 is 135 ms old and x = 110 is 90 ms
        // old.
        Launcher.Run slow = run(45, 100, 110, 120, 130);
        assertEquals(List.of(0, true), List.of(tip(slow, 100), tip(slow, 110) > 0), "135 ms old dropped, 90 kept");
    }

    /** Moves the mouse along y = 100 through the given x, a frame every frameMillis. */
    private static Launcher.Run run(long frameMillis, int... xs) throws Exception {
        return Launcher.run(IntStream.of(xs).mapToObj(x -> new int[]{x, 100}).toList(), frameMillis);
    }

    /** The grey level where the tip of the copy for mouse x lands: (x - 1, 98) at GUI scale 1/2. */
    private static int tip(Launcher.Run run, int x) {
        // The canvas has no alpha channel, so only the colour bits are compared.
        int rgb = run.frame().getRGB(x - 1, 98) & 0xFFFFFF;
        // Multiplying the blue byte by 0x010101 copies it to all three channels, e.g. 72 gives
        // 0x484848.
        assertEquals((rgb & 0xFF) * 0x010101, rgb, "white");
        return rgb & 0xFF;
    }

    private static Pointer user32(String function, Object... args) {
        // Every call's result is read as a pointer; ShowCursor's result is ignored.
        return NativeLibrary.getInstance("user32").getFunction(function).invokePointer(args);
    }

    /** GetGuiResources(GetCurrentProcess(), GR_GDIOBJECTS) */
    private static int gdiObjects() {
        // The pointer-sized result is narrowed to an int count.
        return (int) Pointer.nativeValue(user32("GetGuiResources", Pointer.createConstant(-1), 0));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped unchecked so the lambda above, which cannot throw checked exceptions, can
            // call it.
            throw new IllegalStateException(e);
        }
    }
}
