package com.lanrivio.streamon.widget.stickerview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Something drawn on a StickerView. The matrix places its own 0..width x 0..height box in the view;
 * moving, zooming and rotating only change the matrix.
 */
public abstract class Sticker {
    final Matrix matrix = new Matrix();
    private final float[] values = new float[9];

    abstract int getWidth();

    abstract int getHeight();

    abstract void draw(Canvas canvas);

    /**
     * Width on screen: the own width times the matrix scale (rotation does not change it).
     */
    public float getCurrentWidth() {
        return getWidth() * getCurrentScale();
    }

    public float getCurrentHeight() {
        return getHeight() * getCurrentScale();
    }

    float getCurrentScale() {
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    float getCurrentAngle() {
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * The point (x, y) of the own box, in view coordinates.
     */
    PointF getMappedPoint(float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    PointF getMappedCenterPoint() {
        return getMappedPoint(getWidth() / 2f, getHeight() / 2f);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
