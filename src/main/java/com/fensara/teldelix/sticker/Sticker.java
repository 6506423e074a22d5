/*
 * The base for everything StickerView draws: subclasses give the size and do the drawing, while
 * the shared matrix places the box. StickerView uses the corner and centre mapping for the border,
 * for handle hits and for constrain, and contains for picking the sticker under a press.
 */
package com.fensara.teldelix.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Something StickerView draws over its children, placed by a matrix of its own that maps the
 * sticker's 0,0-width,height box onto the view.
 */
public abstract class Sticker {
    /**
     * Callers change this matrix in place through getMatrix; StickerView sets it directly to drag,
     * scale and rotate the sticker.
     */
    private final Matrix matrix = new Matrix();

    public Matrix getMatrix() {
        return matrix;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);

    /**
     * The four corners on the view, as x,y pairs in the order left-top, right-top, left-bottom,
     * right-bottom, which is the order of StickerIcon positions 0 to 3.
     */
    public float[] getMappedCorners() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    public PointF getMappedCenter() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * The point is mapped back into the sticker's own box, so a rotated sticker is hit only on
     * its turned area, not on its axis-aligned bounds.
     */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A zero scale makes the matrix impossible to invert, and a sticker with such a matrix has
        // no area to hit.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
