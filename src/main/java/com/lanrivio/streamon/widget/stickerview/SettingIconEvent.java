package com.lanrivio.streamon.widget.stickerview;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports onStickerSettingClicked for the current sticker when the icon is released; the listener
 * shows the settings menu.
 */
public class SettingIconEvent implements StickerIconEvent {

    /**
     * The context is not needed here: the listener builds the menu from its own.
     */
    public SettingIconEvent(Context context) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.onSettingClicked();
    }
}
