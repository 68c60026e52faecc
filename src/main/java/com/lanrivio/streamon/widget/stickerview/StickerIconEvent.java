package com.lanrivio.streamon.widget.stickerview;

import android.view.MotionEvent;

/**
 * What a corner icon does while it is pressed: the StickerView passes it the gesture that began on the icon.
 */
public interface StickerIconEvent {
    default void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    default void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    void onActionUp(StickerView stickerView, MotionEvent event);
}
