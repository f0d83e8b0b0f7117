/*
 * Draws the portable Gfx primitives (rectangles, circles, lines, filled polygons and text) onto
 * one Android Canvas for a fixed pixel size. One shape paint, one text paint and one Path are
 * reused across calls, so each method first sets the style and colour it needs before drawing.
 * Calls must come from a single drawing thread, because that shared paint state is changed on
 * every call.
 */
package com.eltenex.alamia.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.eltenex.alamia.core.Gfx;

/** Android Canvas implementation of the portable Gfx surface. */
public class AndroidGfx implements Gfx {
    private final Canvas c;
    /**
     * Shared by rect, circle, line and poly; each call sets its own style and colour, so no state
     * carries over between shapes.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text paint, kept apart from the shape paint so stroke width and style never affect text.
     */
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by poly and reset on each call, so no Path is allocated per frame.
     */
    private final Path path = new Path();
    private final int wPx, hPx;

    public AndroidGfx(Canvas canvas, int wPx, int hPx) {
        this.c = canvas; this.wPx = wPx; this.hPx = hPx;
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setFakeBoldText(true);
    }
    public int width() { return wPx; }
    public int height() { return hPx; }

    public void rect(float x, float y, float w, float h, int color) {
        p.setStyle(Paint.Style.FILL); p.setColor(color);
        c.drawRect(x, y, x + w, y + h, p);
    }
    public void circle(float x, float y, float r, int color) {
        p.setStyle(Paint.Style.FILL); p.setColor(color);
        c.drawCircle(x, y, r, p);
    }
    public void line(float x1, float y1, float x2, float y2, float w, int color) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setColor(color);
        c.drawLine(x1, y1, x2, y2, p);
        // Leaves the shared paint in FILL style after a stroke.
        p.setStyle(Paint.Style.FILL);
    }
    public void poly(float[] xs, float[] ys, int color) {
        p.setStyle(Paint.Style.FILL); p.setColor(color);
        path.reset();
        // xs must hold at least one point and ys at least as many entries as xs; close() joins the
        // last point back to the first, so three points make a filled triangle.
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) path.lineTo(xs[i], ys[i]);
        path.close();
        c.drawPath(path, p);
    }
    public void text(float x, float y, float size, int color, String t, int align) {
        tp.setColor(color);
        // Callers' sizes are scaled by 1.9, so size 10 draws 19-pixel text.
        tp.setTextSize(size * 1.9f);
        // The sign of align picks the anchor: 0 centres the text on x, -1 puts its left edge at x,
        // and 1 puts its right edge at x.
        tp.setTextAlign(align == 0 ? Paint.Align.CENTER
                : (align < 0 ? Paint.Align.LEFT : Paint.Align.RIGHT));
        c.drawText(t, x, y, tp);
    }
}
