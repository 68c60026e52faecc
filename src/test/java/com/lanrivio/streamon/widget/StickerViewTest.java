/*
 * Drives a StickerView with synthetic touch events and checks both the sticker's geometry and the
 * order of listener callbacks. setUp builds the view with delete, zoom and setting icons at three
 * corners and shows the icons. It attaches Recorder, which appends one word per callback to calls,
 * and lays the view out at 400 by 400. Each test adds a 200 by 100 drawable sticker, which starts
 * centred, then presses, drags, zooms or taps at coordinates worked out from its corners, and
 * compares the full callback list at the end.
 */
package com.lanrivio.streamon.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.lanrivio.streamon.widget.stickerview.BitmapStickerIcon;
import com.lanrivio.streamon.widget.stickerview.DeleteIconEvent;
import com.lanrivio.streamon.widget.stickerview.DrawableSticker;
import com.lanrivio.streamon.widget.stickerview.SettingIconEvent;
import com.lanrivio.streamon.widget.stickerview.Sticker;
import com.lanrivio.streamon.widget.stickerview.StickerView;
import com.lanrivio.streamon.widget.stickerview.ZoomIconEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback names in arrival order, written by Recorder.
     */
    private final List<String> calls = new ArrayList<>();
    private StickerView view;

    @Before
    public void setUp() {
        view = new StickerView(context, null);
        BitmapStickerIcon closeIcon = new BitmapStickerIcon(box(40, 40), BitmapStickerIcon.LEFT_TOP);
        closeIcon.setIconEvent(new DeleteIconEvent());
        BitmapStickerIcon scaleIcon = new BitmapStickerIcon(box(40, 40), BitmapStickerIcon.RIGHT_BOTTOM);
        scaleIcon.setIconEvent(new ZoomIconEvent());
        BitmapStickerIcon settingIcon = new BitmapStickerIcon(box(40, 40), BitmapStickerIcon.LEFT_BOTTOM);
        settingIcon.setIconEvent(new SettingIconEvent(context));
        // The setting icon is given to the view on its own as well as in the icon list.
        view.setSettingIcon(settingIcon);
        view.setIcons(Arrays.asList(closeIcon, scaleIcon, settingIcon));
        view.setShowIcons(true);
        view.setOnStickerOperationListener(new Recorder());
        // Laid out before any sticker is added, so stickers are placed in a 400 by 400 view.
        layout(400, 400);
    }

    @Test
    public void stickerIsDraggedZoomedByItsIconAndDeleted() {
        // 200 x 100 centred in 400 x 400: corners (100,150) and (300,250).
        view.addSticker(new DrawableSticker(box(200, 100)));
        Sticker sticker = view.getCurrentSticker();

        // Drag by (30, 20): the sticker now spans (130,170)-(330,270).
        touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 10, 230, 220);
        touch(MotionEvent.ACTION_UP, 20, 230, 220);
        // The press at (110,160) lies inside the old span (100,150)-(300,250) but outside the new
        // one and not on an icon, so nothing handles it and no callback is logged.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 30, 110, 160));

        // The zoom icon on the right-bottom corner, pulled to twice its distance from the centre (230,220).
        touch(MotionEvent.ACTION_DOWN, 100, 330, 270);
        // Centre to corner is (100,50) before the pull and (200,100) after it, so the sticker
        // doubles to 400 by 200.
        touch(MotionEvent.ACTION_MOVE, 110, 430, 320);
        touch(MotionEvent.ACTION_UP, 120, 430, 320);
        assertEquals(400f, sticker.getCurrentWidth(), 0.5f);
        assertEquals(200f, sticker.getCurrentHeight(), 0.5f);

        // The delete icon now sits on the left-top corner (30,120).
        touch(MotionEvent.ACTION_DOWN, 200, 30, 120);
        touch(MotionEvent.ACTION_UP, 210, 30, 120);
        assertNull(view.getCurrentSticker());

        // A drag or zoom ends in its own finished callback rather than clicked, and the delete tap
        // logs touchedDown before deleted.
        assertEquals(Arrays.asList("added", "touchedDown", "draging", "dragFinished",
                "touchedDown", "zooming", "zoomFinished", "touchedDown", "deleted"), calls);
    }

    @Test
    public void tapsSettingIconHiddenIconsAndRefitOnResize() {
        view.addSticker(new DrawableSticker(box(200, 100)));
        Sticker sticker = view.getCurrentSticker();

        // Two taps within the double-tap time.
        touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
        touch(MotionEvent.ACTION_UP, 50, 200, 200);
        touch(MotionEvent.ACTION_DOWN, 100, 200, 200);
        touch(MotionEvent.ACTION_UP, 150, 200, 200);
        // The setting icon on the left-bottom corner.
        touch(MotionEvent.ACTION_DOWN, 1000, 100, 250);
        touch(MotionEvent.ACTION_UP, 1010, 100, 250);
        // With icons hidden, a press on the delete corner only touches the sticker.
        view.setShowIcons(false);
        // (101,151) is one pixel inside the left-top corner, where the delete icon sits when
        // shown.
        touch(MotionEvent.ACTION_DOWN, 2000, 101, 151);
        touch(MotionEvent.ACTION_UP, 2010, 101, 151);
        assertEquals(Arrays.asList("added", "touchedDown", "clicked", "touchedDown", "clicked", "doubleTapped",
                "touchedDown", "settingClicked", "touchedDown", "clicked"), calls);

        // A resized view refits the sticker to fill it, as the overlay window follows the sticker.
        layout(600, 300);
        assertEquals(600f, sticker.getCurrentWidth(), 0.5f);
        assertEquals(300f, sticker.getCurrentHeight(), 0.5f);
    }

    /**
     * Exact measure specs and a layout at the origin; calling it again with a new size is what
     * triggers the refit checked above.
     */
    private void layout(int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * All events share down time 0 and use time as their event time, which lets the tests control
     * tap spacing; returns whether the view handled the event, and recycles the event after
     * dispatch.
     */
    private boolean touch(int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * A GradientDrawable with only a size set, so a DrawableSticker built from it reports that
     * size.
     */
    private static Drawable box(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    /**
     * Logs each StickerView callback as one word; flipped appears in neither expected list.
     */
    private class Recorder implements StickerView.OnStickerOperationListener {
        @Override
        public void onStickerAdded(StickerView stickerView, Sticker sticker) {
            calls.add("added");
        }

        @Override
        public void onStickerClicked(StickerView stickerView, Sticker sticker) {
            calls.add("clicked");
        }

        @Override
        public void onStickerDeleted(StickerView stickerView, Sticker sticker) {
            calls.add("deleted");
        }

        @Override
        public void onStickerDragFinished(StickerView stickerView, Sticker sticker, MotionEvent event) {
            calls.add("dragFinished");
        }

        @Override
        public void onStickerZoomFinished(StickerView stickerView, Sticker sticker) {
            calls.add("zoomFinished");
        }

        @Override
        public void onStickerTouchedDown(StickerView stickerView, Sticker sticker, MotionEvent event) {
            calls.add("touchedDown");
        }

        @Override
        public void onStickerDraging(StickerView stickerView, Sticker sticker, MotionEvent event) {
            calls.add("draging");
        }

        @Override
        public void onStickerZooming(StickerView stickerView, Sticker sticker, MotionEvent event) {
            calls.add("zooming");
        }

        @Override
        public void onStickerFlipped(StickerView stickerView, Sticker sticker) {
            calls.add("flipped");
        }

        @Override
        public void onStickerDoubleTapped(StickerView stickerView, Sticker sticker) {
            calls.add("doubleTapped");
        }

        @Override
        public void onStickerSettingClicked(StickerView stickerView, Sticker sticker) {
            calls.add("settingClicked");
        }
    }
}
