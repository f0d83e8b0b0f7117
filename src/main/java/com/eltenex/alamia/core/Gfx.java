package com.eltenex.alamia.core;

/**
 * The rendering seam. Callers emit primitives (`rect`, `poly`, `circle`, `line`, `text`) through this
 * interface so drawing code does not depend on a concrete canvas. `rgb` packs (0-255) components into
 * an ARGB int.
 */
public interface Gfx {
    /** Opaque rgb (0-255) packed to an ARGB int. */
    static int rgb(int r, int g, int b) { return argb(255, r, g, b); }

    /** Same RGB but with the alpha channel replaced (alpha masked to 8 bits). */
    static int alpha(int rgb, int a) { return (rgb & 0x00FFFFFF) | ((a & 0xFF) << 24); }

    /** Full ARGB int: alpha then rgb, each masked to 8 bits. */
    static int argb(int a, int r, int g, int b) { return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF); }

    int width();
    int height();

    /** Fill a polygon with vertices (x[i],y[i]) in color (alpha included in the ARGB int). */
    void poly(float[] x, float[] y, int color);

    /** Axis-aligned fill. */
    void rect(float x, float y, float w, float h, int color);

    /** Filled disc centred at (cx,cy) with the given radius. */
    void circle(float cx, float cy, float radius, int color);

    /** A straight segment from (x1,y1) to (x2,y2), `width` thick, drawn in `color`. */
    void line(float x1, float y1, float x2, float y2, float width, int color);

    /** Text at (x,y) with the given size and color; `align` selects the alignment. */
    void text(float x, float y, float size, int color, String s, int align);
}
