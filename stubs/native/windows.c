/*
 * Stand-in for Windows' user32 and gdi32: the cursor calls the mod makes, on a screen with one
 * current cursor. Built as libuser32.so, linked as libgdi32.so so both share one count of GDI
 * objects; handles point at the structs below.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t cbSize, flags; void *hCursor; int32_t x, y; } CURSORINFO;
typedef struct { int32_t bmType, bmWidth, bmHeight, bmWidthBytes; uint16_t bmPlanes, bmBitsPixel; void *bmBits; } BITMAP;
typedef struct { int32_t fIcon; uint32_t xHotspot, yHotspot; BITMAP *hbmMask, *hbmColor; } ICONINFO;
typedef struct { uint32_t biSize; int32_t biWidth, biHeight; uint16_t biPlanes, biBitCount; uint32_t rest[6]; } BITMAPINFOHEADER;
typedef struct { uint32_t xHotspot, yHotspot; BITMAP mask, color; } CURSOR;

#define SIZE 16
static uint32_t arrowPixels[SIZE * SIZE];
static uint8_t mask[SIZE * SIZE * 2 / 8];
static CURSOR arrow = {2, 4, {0, SIZE, SIZE, SIZE / 8, 1, 1, mask}, {0, SIZE, SIZE, SIZE * 4, 1, 32, arrowPixels}};
static CURSOR ibeam = {8, 8, {0, SIZE, SIZE * 2, SIZE / 8, 1, 1, mask}, {0}}; /* monochrome */
static CURSOR *current = &arrow;
static int showCount, screen, objects; /* objects: bitmaps made for the caller, not yet deleted */

/* An opaque black edge round a half-transparent orange inside; little-endian words are B, G, R, A. */
__attribute__((constructor)) static void drawArrow(void) {
    for (int y = 0; y < SIZE; y++) {
        for (int x = 0; x <= y; x++) {
            arrowPixels[y * SIZE + x] = x == 0 || x == y || y == SIZE - 1 ? 0xFF000000 : 0x80FF8000;
        }
    }
}

int ShowCursor(int show) {
    return show ? ++showCount : --showCount;
}

void *LoadCursorW(void *instance, uintptr_t name) {
    return name == 32512 ? &arrow : name == 32513 ? &ibeam : NULL; /* IDC_ARROW, IDC_IBEAM */
}

void *SetCursor(CURSOR *cursor) {
    CURSOR *previous = current;
    current = cursor;
    return previous;
}

int GetCursorInfo(CURSORINFO *info) {
    if (info->cbSize != sizeof(CURSORINFO)) {
        return 0;
    }
    info->flags = current && showCount >= 0; /* CURSOR_SHOWING */
    info->hCursor = current;
    return 1;
}

static BITMAP *copy(BITMAP *bitmap) {
    BITMAP *made = malloc(sizeof(BITMAP));
    *made = *bitmap;
    objects++;
    return made;
}

/* Hands the caller copies of the cursor's bitmaps, which it must delete. */
int GetIconInfo(CURSOR *cursor, ICONINFO *info) {
    if (!cursor) {
        return 0;
    }
    *info = (ICONINFO) {0, cursor->xHotspot, cursor->yHotspot, copy(&cursor->mask), cursor->color.bmBits ? copy(&cursor->color) : NULL};
    return 1;
}

int DeleteObject(BITMAP *bitmap) {
    if (!bitmap) {
        return 0;
    }
    free(bitmap);
    objects--;
    return 1;
}

uint32_t GetGuiResources(void *process, uint32_t flags) {
    return flags == 0 ? objects : 0; /* GR_GDIOBJECTS */
}

int GetObjectW(BITMAP *bitmap, int size, BITMAP *out) {
    if (!bitmap || size < (int) sizeof(BITMAP)) {
        return 0;
    }
    *out = *bitmap;
    return sizeof(BITMAP);
}

void *GetDC(void *window) {
    return &screen;
}

int ReleaseDC(void *window, void *dc) {
    return dc != NULL;
}

int GetDIBits(void *dc, BITMAP *bitmap, uint32_t start, uint32_t lines, uint8_t *bits, BITMAPINFOHEADER *info, uint32_t usage) {
    if (!dc || !bitmap || !bits || info->biSize != sizeof(BITMAPINFOHEADER) || info->biBitCount != 32
            || bitmap->bmBitsPixel != 32 || info->biWidth != bitmap->bmWidth) {
        return 0;
    }
    int copied = 0;
    for (uint32_t line = start; line < start + lines && line < (uint32_t) bitmap->bmHeight; line++) {
        /* A negative biHeight asks for the rows top-down, a positive one bottom-up. */
        uint32_t row = info->biHeight < 0 ? line : bitmap->bmHeight - 1 - line;
        memcpy(bits + copied++ * bitmap->bmWidthBytes, (uint8_t *) bitmap->bmBits + row * bitmap->bmWidthBytes, bitmap->bmWidthBytes);
    }
    return copied;
}
