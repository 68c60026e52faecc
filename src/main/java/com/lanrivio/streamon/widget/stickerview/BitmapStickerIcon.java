package com.lanrivio.streamon.widget.stickerview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn centred on one corner of the current sticker; pressing it hands the gesture to its
 * event.
 */
public class BitmapStickerIcon {
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_BOTTOM = 1;
    public static final int LEFT_BOTTOM = 2;

    private final Drawable drawable;
    final int gravity;
    StickerIconEvent iconEvent;
    private final float radius;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
        this.radius = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) / 2f;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    void draw(Canvas canvas, float x, float y) {
        drawable.setBounds((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
        drawable.draw(canvas);
    }

    /**
     * Whether (touchX, touchY) falls on the icon drawn at (x, y).
     */
    boolean contains(float x, float y, float touchX, float touchY) {
        return Math.hypot(touchX - x, touchY - y) <= radius;
    }
}
