package com.lanrivio.streamon.widget.stickerview;

import android.view.MotionEvent;

/**
 * Scales and rotates the current sticker about its centre while the icon is dragged.
 */
public class ZoomIconEvent implements StickerIconEvent {
    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        stickerView.zoomAndRotateCurrentSticker(event);
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.onZoomFinished();
    }
}
