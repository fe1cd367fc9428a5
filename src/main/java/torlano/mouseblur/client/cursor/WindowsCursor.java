/*
 * Reads the current system cursor through native user32 and gdi32 calls made with JNA, and turns
 * its colour bitmap into an ARGB pixel array. readState returns the cursor handle and whether the
 * cursor is showing. That handle is then passed to readImage, which fetches the icon's bitmaps,
 * copies the colour bitmap out as a 32-bit top-down DIB and repacks the bytes. Both libraries are
 * loaded lazily and cached in static fields. The Structure subclasses mirror native layouts, so
 * their field-order lists must match the native field order exactly. Native call failures are
 * reported as null.
 */
package torlano.mouseblur.client.cursor;

import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WindowsCursor {
    private static final int CURSOR_SHOWING = 0x00000001;
    private static final int DIB_RGB_COLORS = 0;
    private static NativeLibrary user32;
    private static NativeLibrary gdi32;

    private WindowsCursor() {
    }

    /**
     * Lowercases os.name and tests it for the substring "win". A missing property becomes an empty
     * string, so the result is false.
     */
    public static boolean isSupported() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    public static State readState() {
        NativeLibrary user = user32();
        if (user == null) {
            return null;
        }

        CursorInfo info = new CursorInfo();
        // The native side checks cbSize, so it must hold the structure size. write() then copies
        // the Java fields into native memory, because only the raw pointer is passed to the call.
        info.cbSize = info.size();
        info.write();
        if (user.getFunction("GetCursorInfo").invokeInt(new Object[]{info.getPointer()}) == 0) {
            return null;
        }
        // Copies the filled native memory back into the Java fields.
        info.read();
        // The handle is kept as a plain long so callers can compare it and later pass it to
        // readImage.
        return new State(Pointer.nativeValue(info.hCursor), (info.flags & CURSOR_SHOWING) != 0);
    }

    public static Image readImage(long handle) {
        NativeLibrary user = user32();
        NativeLibrary gdi = gdi32();
        if (user == null || gdi == null || handle == 0) {
            return null;
        }

        IconInfo icon = new IconInfo();
        // createConstant wraps the long handle back into a Pointer for the native call.
        if (user.getFunction("GetIconInfo").invokeInt(new Object[]{Pointer.createConstant(handle), icon.getPointer()}) == 0) {
            return null;
        }
        icon.read();
        // GetIconInfo makes the mask and colour bitmaps for the caller, who must delete them.
        gdi.getFunction("DeleteObject").invokeInt(new Object[]{icon.hbmMask});
        // A monochrome cursor has only a mask bitmap, so it yields no image.
        if (icon.hbmColor == null) {
            return null;
        }

        Bitmap bitmap = new Bitmap();
        // GetObjectW fills the BITMAP structure; only its width and height are used below.
        if (gdi.getFunction("GetObjectW").invokeInt(new Object[]{icon.hbmColor, bitmap.size(), bitmap.getPointer()}) == 0) {
            gdi.getFunction("DeleteObject").invokeInt(new Object[]{icon.hbmColor});
            return null;
        }
        bitmap.read();

        // Clamping to 1 keeps the buffer size non-zero. A 32x32 cursor needs 32*32*4 = 4096 bytes.
        int width = Math.max(1, bitmap.bmWidth);
        int height = Math.max(1, bitmap.bmHeight);
        Memory pixels = new Memory((long) width * height * 4L);
        DibInfo dib = new DibInfo();
        dib.header.biWidth = width;
        // Negative height requests a top-down bitmap
        dib.header.biHeight = -height;
        // With 32 bits per pixel and biCompression left at 0, each pixel is four bytes with no
        // padding between rows.
        dib.header.biPlanes = 1;
        dib.header.biBitCount = 32;
        dib.write();

        // A null window handle gives the screen device context, which GetDIBits needs for the
        // conversion.
        Pointer dc = user.getFunction("GetDC").invokePointer(new Object[]{Pointer.NULL});
        // The return value is the number of scan lines copied; zero means the copy failed.
        int lines = gdi.getFunction("GetDIBits").invokeInt(new Object[]{dc, icon.hbmColor, 0, height, pixels, dib.getPointer(), DIB_RGB_COLORS});
        // The screen DC and the colour bitmap are released before the result is checked, so the
        // failure path does not keep them.
        user.getFunction("ReleaseDC").invokeInt(new Object[]{Pointer.NULL, dc});
        gdi.getFunction("DeleteObject").invokeInt(new Object[]{icon.hbmColor});
        if (lines == 0) {
            return null;
        }

        // Convert BGRA bytes to ARGB ints
        int[] argb = new int[width * height];
        // Each pixel is stored as B, G, R, A bytes. For example, the bytes 10, 20, 30, 255 become
        // 0xFF1E140A.
        for (int i = 0; i < argb.length; i++) {
            int p = i * 4;
            argb[i] = ((pixels.getByte(p + 3) & 0xFF) << 24)
                    | ((pixels.getByte(p + 2) & 0xFF) << 16)
                    | ((pixels.getByte(p + 1) & 0xFF) << 8)
                    | (pixels.getByte(p) & 0xFF);
        }
        // The hotspot is given in source-bitmap pixels, relative to the image's top-left corner.
        return new Image(width, height, icon.xHotspot, icon.yHotspot, argb);
    }

    /**
     * The library is cached after the first successful load. A failed load is not cached, so each
     * later call tries again.
     */
    private static NativeLibrary user32() {
        if (user32 == null) {
            try {
                user32 = NativeLibrary.getInstance("user32");
            } catch (Throwable ignored) {
                return null;
            }
        }
        return user32;
    }

    private static NativeLibrary gdi32() {
        if (gdi32 == null) {
            try {
                gdi32 = NativeLibrary.getInstance("gdi32");
            } catch (Throwable ignored) {
                return null;
            }
        }
        return gdi32;
    }

    /**
     * handle is the raw native cursor handle as a number, and visible reflects the CURSOR_SHOWING
     * flag.
     */
    @Environment(EnvType.CLIENT)
    public record State(long handle, boolean visible) {
    }

    /**
     * pixels is row-major from the top row down, with width*height ARGB entries.
     */
    @Environment(EnvType.CLIENT)
    public record Image(int width, int height, int hotspotX, int hotspotY, int[] pixels) {
    }

    @Environment(EnvType.CLIENT)
    public static class CursorInfo extends Structure {
        public int cbSize;
        public int flags;
        public Pointer hCursor;
        public Point point = new Point();

        @Override
        protected List<String> getFieldOrder() {
            return List.of("cbSize", "flags", "hCursor", "point");
        }
    }

    @Environment(EnvType.CLIENT)
    public static class IconInfo extends Structure {
        public int fIcon;
        public int xHotspot;
        public int yHotspot;
        public Pointer hbmMask;
        public Pointer hbmColor;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("fIcon", "xHotspot", "yHotspot", "hbmMask", "hbmColor");
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Point extends Structure {
        public int x;
        public int y;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("x", "y");
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Bitmap extends Structure {
        public int bmType;
        public int bmWidth;
        public int bmHeight;
        public int bmWidthBytes;
        public short bmPlanes;
        public short bmBitsPixel;
        public Pointer bmBits;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("bmType", "bmWidth", "bmHeight", "bmWidthBytes", "bmPlanes", "bmBitsPixel", "bmBits");
        }
    }

    @Environment(EnvType.CLIENT)
    public static class DibHeader extends Structure {
        public int biSize = 40;
        public int biWidth;
        public int biHeight;
        public short biPlanes;
        public short biBitCount;
        public int biCompression;
        public int biSizeImage;
        public int biXPelsPerMeter;
        public int biYPelsPerMeter;
        public int biClrUsed;
        public int biClrImportant;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("biSize", "biWidth", "biHeight", "biPlanes", "biBitCount", "biCompression", "biSizeImage", "biXPelsPerMeter", "biYPelsPerMeter", "biClrUsed", "biClrImportant");
        }
    }

    @Environment(EnvType.CLIENT)
    public static class DibInfo extends Structure {
        public DibHeader header = new DibHeader();

        @Override
        protected List<String> getFieldOrder() {
            return List.of("header");
        }
    }
}
