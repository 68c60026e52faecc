/*
 * Manages one floating overlay window that hosts a StickerView holding drawable or text stickers
 * and keeps the window's size and position in step with the sticker. createStickerView must run
 * first: it inflates the view, wires the icons and a listener, then adds the window;
 * showDrawableSticker and showTextSticker add content to it, and destoryStickerView removes it.
 * The listener copies the sticker's size into the shared wmLayoutParams on add and zoom, and moves
 * the window by raw touch deltas while dragging. The same wmLayoutParams instance is used for
 * adding, updating and re-adding the window, so every change to it carries into later calls.
 */
package com.lanrivio.streamon.record.aot.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.Layout;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.widget.stickerview.BitmapStickerIcon;
import com.lanrivio.streamon.widget.stickerview.DeleteIconEvent;
import com.lanrivio.streamon.widget.stickerview.DrawableSticker;
import com.lanrivio.streamon.widget.stickerview.SettingIconEvent;
import com.lanrivio.streamon.widget.stickerview.Sticker;
import com.lanrivio.streamon.widget.stickerview.StickerView;
import com.lanrivio.streamon.widget.stickerview.TextSticker;
import com.lanrivio.streamon.widget.stickerview.ZoomIconEvent;

import java.util.Arrays;

/**
 * Owns at most one StickerView at a time; stickerView being null means the window is not currently
 * added, which every entry point checks.
 */
public class AotOverlaySticker {
    private static final String TAG = "GGOMA_TAG_" + AotOverlaySticker.class.getSimpleName();
    /**
     * Drag distance in pixels, on either axis, that must be exceeded before the window position is
     * pushed to the window manager, so a tap with slight finger jitter does not move the window.
     */
    private final float DEFAULT_SAFE_CLICK_VALUE = 10f;
    /**
     * Minimum size change in pixels before a zoom step is applied; half of it also narrows the
     * allowed height band in checkVaildSize.
     */
    private final int MOVE_MIN_VALUE = 10;
    private StickerView stickerView;
    private Context mContext;
    private WindowManager windowManager;
    private AotOverlayManager.AotOverlayCallback overlayCallback;
    /**
     * Lets the overlay be drawn outside screen limits, never take key focus, and pass touches
     * outside its bounds to windows below while still seeing them as outside events.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 262144 + 512 + 8 + 32
    /**
     * Held so the anonymous listener can hand this wrapper, not itself, to the overlay callback on
     * delete.
     */
    private AotOverlaySticker self;
    /**
     * Single params object shared by the constructor, all listener methods and the bring-to-front
     * action; its x, y, width and height are the live window geometry.
     */
    private WindowManager.LayoutParams wmLayoutParams;

    /**
     * Only prepares the layout params; no view is created or added until createStickerView runs.
     */
    public AotOverlaySticker(Context context, WindowManager windowManager, AotOverlayManager.AotOverlayCallback overlayCallback) {
        self = this;
        mContext = context;
        this.windowManager = windowManager;
        this.overlayCallback = overlayCallback;
        final int type;
        // Apps may only add TYPE_APPLICATION_OVERLAY windows from Android O on, so older releases
        // fall back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Starting window size is 180 dp square, for example 360 by 360 pixels at a density of
        // 2.0; onStickerAdded replaces it with the sticker's own size.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());

        wmLayoutParams = new WindowManager.LayoutParams(width // 너비
                , height // 높이
                , 0
                , 0
                , type
                , FLAG_LAYOUT_PARAMS_IN_SCREEN
                , PixelFormat.TRANSLUCENT);
        // Added on top of FLAG_NOT_FOCUSABLE, this flag inverts how the window relates to the
        // input method.
        wmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
    }

    /**
     * Does nothing if a view already exists, so repeated calls never add a second window. The
     * setting icon is installed only when isShowSettingIcon is true; the close and scale icons are
     * always present.
     */
    public void createStickerView(boolean isShowSettingIcon) {

        if(stickerView != null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the window manager, not a view hierarchy, becomes
        // its parent when addView runs at the end.
        stickerView = (StickerView) inflater.inflate(R.layout.aot_overlay_sticker_layout, null);

        BitmapStickerIcon closeIcon = new BitmapStickerIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_aot_close), BitmapStickerIcon.LEFT_TOP);
        closeIcon.setIconEvent(new DeleteIconEvent());

        BitmapStickerIcon scaleIcon = new BitmapStickerIcon(ContextCompat.getDrawable(mContext, R.drawable.sticker_ic_scale_white_18dp), BitmapStickerIcon.RIGHT_BOTTOM);
        scaleIcon.setIconEvent(new ZoomIconEvent());

        BitmapStickerIcon settingIcon = new BitmapStickerIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_setting), BitmapStickerIcon.LEFT_BOTTOM);
        settingIcon.setIconEvent(new SettingIconEvent(mContext));

        // Besides the icon list, the setting icon is registered separately so the view can
        // dispatch onStickerSettingClicked.
        if(isShowSettingIcon) {
            stickerView.setSettingIcon(settingIcon);
            stickerView.setIcons(Arrays.asList(closeIcon, scaleIcon, settingIcon));
        } else {
            stickerView.setIcons(Arrays.asList(closeIcon, scaleIcon));
        }
        stickerView.setLocked(false);
        stickerView.setConstrained(false);
        stickerView.setShowIcons(true);
        // The listener keeps its own touch baselines and size limits as fields, so every drag and
        // zoom is measured from the most recent touch-down.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull StickerView stickerView, @NonNull Sticker sticker) {
                // The window is shrunk or grown to the sticker's current size, then the view's
                // layout params are set to match so view and window agree.
                wmLayoutParams.width = (int) sticker.getCurrentWidth();
                wmLayoutParams.height = (int) sticker.getCurrentHeight();
                windowManager.updateViewLayout(AotOverlaySticker.this.stickerView, wmLayoutParams);
                ViewGroup.LayoutParams layoutParams = AotOverlaySticker.this.stickerView.getLayoutParams();
                layoutParams.width = wmLayoutParams.width;
                layoutParams.height = wmLayoutParams.height;
                AotOverlaySticker.this.stickerView.setLayoutParams(layoutParams);
                AotOverlaySticker.this.stickerView.invalidate();

                // Size limits are fixed from the first added size: a 300 by 150 sticker allows
                // widths strictly between 100 and 900 and heights between 55 and 445 once
                // checkVaildSize adds its margin. Until a sticker is added all four are zero, so
                // checkVaildSize rejects every zoom.
                MAX_WIDTH = (int) (sticker.getCurrentWidth() * 3f);
                MAX_HEIGHT = (int) (sticker.getCurrentHeight() * 3f);
                MIN_WIDTH = (int) (sticker.getCurrentWidth() / 3f);
                MIN_HEIGHT = (int) (sticker.getCurrentHeight() / 3f);
                // Icons shown by touch handling are hidden again two seconds later.
                performHideIcons();

            }

            @Override
            public void onStickerClicked(@NonNull StickerView stickerView, @NonNull Sticker sticker) {
            }

            @Override
            public void onStickerDeleted(@NonNull StickerView stickerView, @NonNull Sticker sticker) {

                // Deleting the sticker through the close icon asks the owner to remove this whole
                // overlay; the window itself is not removed here.
                if(overlayCallback != null) {
                    overlayCallback.onRemoveSticker(self);
                }
            }

            @Override
            public void onStickerDragFinished(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event) {
            }

            @Override
            public void onStickerZoomFinished(@NonNull StickerView stickerView, @NonNull Sticker sticker) {

                // The int cast truncates the float width, so a difference in fraction alone does
                // not trigger a refit.
                if(stickerView.getMeasuredWidth() != (int) sticker.getCurrentWidth()) {
                    AotOverlaySticker.this.stickerView.adjustFitSticker();
                }
                // The window is resized only when its stored size differs from the sticker,
                // avoiding a layout pass when the zoom ended at the same size.
                if(wmLayoutParams.width != sticker.getCurrentWidth() || wmLayoutParams.height != sticker.getCurrentHeight()) {
                    wmLayoutParams.width = (int) sticker.getCurrentWidth();
                    wmLayoutParams.height = (int) sticker.getCurrentHeight();
                    ViewGroup.LayoutParams layoutParams = AotOverlaySticker.this.stickerView.getLayoutParams();
                    layoutParams.width = wmLayoutParams.width;
                    layoutParams.height = wmLayoutParams.height;
                    AotOverlaySticker.this.stickerView.setLayoutParams(layoutParams);
                    AotOverlaySticker.this.stickerView.invalidate();
                    windowManager.updateViewLayout(AotOverlaySticker.this.stickerView, wmLayoutParams);
                }

                performHideIcons();
            }

            // Raw screen coordinates and window origin captured at touch-down; drag and zoom
            // compute offsets from these, not from the previous move event.
            private float initTouchX, initTouchY;
            private float initWmX, initWmY;
            private int initWidth, initHeight;
            // Written by onStickerAdded and read only by checkVaildSize; they stay at their
            // default zero until a sticker is added.
            private int MAX_WIDTH;
            private int MAX_HEIGHT;
            private int MIN_WIDTH;
            private int MIN_HEIGHT;

            @Override
            public void onStickerTouchedDown(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event) {
                AotOverlaySticker.this.stickerView.setShowIcons(true);

                // Raw coordinates are used because the window moves under the finger during a
                // drag, which would make view-relative coordinates drift.
                initTouchX = event.getRawX();
                initTouchY = event.getRawY();
                initWmX = wmLayoutParams.x;
                initWmY = wmLayoutParams.y;

                // Starting size for zooming; width and height are truncated to whole pixels.
                initWidth = (int)sticker.getCurrentWidth();
                initHeight = (int)sticker.getCurrentHeight();
                performHideIcons();
            }


            @Override
            public void onStickerDraging(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event) {
                stickerView.setShowIcons(true);

                // Position follows the finger one to one: a window at x 100 touched at raw x 250
                // and dragged to 280 moves to x 130.
                wmLayoutParams.x = (int) (initWmX + (event.getRawX() - initTouchX));
                wmLayoutParams.y = (int) (initWmY + (event.getRawY() - initTouchY));

                // wmLayoutParams is already updated at this point even inside the dead zone, so a
                // later pass over the threshold applies the full offset at once.
                if(Math.abs(initWmX - wmLayoutParams.x) > DEFAULT_SAFE_CLICK_VALUE || Math.abs(initWmY - wmLayoutParams.y) > DEFAULT_SAFE_CLICK_VALUE) {

                    // Posted to the view's queue and wrapped in a catch, so a failure such as the
                    // view having left the window manager is logged instead of thrown.
                    AotOverlaySticker.this.stickerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(windowManager != null) {
                                    windowManager.updateViewLayout(AotOverlaySticker.this.stickerView, wmLayoutParams);
                                }
                            } catch(Exception ex) {
                                LogUtils.e(TAG, ex.toString());
                            }
                        }
                    });
                }
            }

            @Override
            public void onStickerZooming(@NonNull StickerView stickerView, @NonNull Sticker sticker, MotionEvent event) {
                stickerView.setShowIcons(true);

                // Zoom uses the same touch-down baseline as dragging, so offsets are measured from
                // where the finger went down.
                int deltaX = (int) (event.getRawX() - initTouchX);
                int deltaY = (int) (event.getRawY() - initTouchY);

                // Resizing is damped to about 83 percent of the finger movement: dragging 60
                // pixels right widens the sticker by 50.
                int newWidth = initWidth + (int) (deltaX/ 1.2);
                int newHeight = initHeight + (int) (deltaY/ 1.2);

                // Changes under 10 pixels on both axes are ignored: a 11 pixel move gives 11 / 1.2
                // = 9.16, truncated to 9, which still falls inside the dead zone.
                if(Math.abs(newHeight - initHeight) < MOVE_MIN_VALUE && Math.abs(newWidth - initWidth) < MOVE_MIN_VALUE) {
                    return;
                }

                // The previous size is saved so a rejected size can be rolled back before
                // returning.
                int lastWidth = wmLayoutParams.width;
                int lastHeight = wmLayoutParams.height;
                // New size is written only when the view still exists and has layout params.
                if(AotOverlaySticker.this.stickerView != null
                        && AotOverlaySticker.this.stickerView.getLayoutParams() != null) {
                    wmLayoutParams.width = newWidth;
                    wmLayoutParams.height = newHeight;
                } else {
                    return;
                }

                // Out of range: the window and the stored params keep the last applied size.
                if(!checkVaildSize()) {
                    wmLayoutParams.width = lastWidth;
                    wmLayoutParams.height = lastHeight;
                    return;
                }

                // The view is resized and refitted before the window is updated, in one posted
                // runnable, so the sticker and its window change together.
                AotOverlaySticker.this.stickerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(windowManager != null) {
                                ViewGroup.LayoutParams layoutParams = AotOverlaySticker.this.stickerView.getLayoutParams();
                                layoutParams.width = wmLayoutParams.width;
                                layoutParams.height = wmLayoutParams.height;
                                AotOverlaySticker.this.stickerView.setLayoutParams(layoutParams);
                                AotOverlaySticker.this.stickerView.invalidate();
                                // Rescales the sticker to the view's new bounds; the following
                                // window update then applies the same size.
                                AotOverlaySticker.this.stickerView.adjustFitSticker();
                                windowManager.updateViewLayout(AotOverlaySticker.this.stickerView, wmLayoutParams);
                            }
                        } catch(Exception ex) {
                            LogUtils.e(TAG, ex.toString());
                        }
                    }
                });
            }

            // Accepts a size only strictly inside the limits set in onStickerAdded, with the
            // height band narrowed by 5 pixels at each end.
            private boolean checkVaildSize() {
                if(wmLayoutParams.width < MAX_WIDTH && wmLayoutParams.width > MIN_WIDTH
                        && wmLayoutParams.height < (MAX_HEIGHT - MOVE_MIN_VALUE/2) && wmLayoutParams.height > (MIN_HEIGHT + MOVE_MIN_VALUE/2)) {
                    return true;
                }

                return false;
            }

            @Override
            public void onStickerFlipped(@NonNull StickerView stickerView, @NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(@NonNull StickerView stickerView, @NonNull Sticker sticker) {
            }

            @Override
            public void onStickerSettingClicked(StickerView view, Sticker sticker) {
                // The popup is themed through a wrapper because the overlay context has no
                // activity theme of its own.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.MyPopupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_aot_overlay_sticker_setting, popupMenu.getMenu());

                // Text colour and text edit entries are made visible only for text stickers; the
                // shown code never hides them.
                if(sticker instanceof TextSticker) {
                    popupMenu.getMenu().findItem(R.id.menu_action_overlay_text_color).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.menu_action_overlay_text_modify).setVisible(true);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_action_overlay_bringfront:
                                // Removing and re-adding with the same params puts the window back
                                // as the newest overlay, stacked above ones added earlier.
                                windowManager.removeView(view);
                                windowManager.addView(view, wmLayoutParams);
                                break;
                            case R.id.menu_action_overlay_text_color:
                                changeTextColor(view, sticker);
                                break;
                            case R.id.menu_action_overlay_text_modify:
                                // Passing the clicked sticker makes showTextSticker run in edit
                                // mode.
                                showTextSticker((TextSticker) sticker);
                                break;
                            default:
                                break;

                        }

                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // Added last, after all icons and listeners are set, so the first touch already reaches
        // the listener.
        windowManager.addView(stickerView, wmLayoutParams);
    }

    /**
     * Stickers and children are cleared before the window is removed. Setting the field to null
     * allows createStickerView to build a new view and makes pending posted runnables return
     * early.
     */
    public void destoryStickerView() {
        if(stickerView == null) return;
        stickerView.removeAllStickers();
        stickerView.removeAllViews();
        windowManager.removeView(stickerView);
        stickerView = null;
    }

    /**
     * Silently ignores a null drawable or an overlay that has not been created.
     */
    public void showDrawableSticker(Drawable drawable) {

        if(drawable == null) {
            return;
        }

        if(stickerView == null) {
            return;
        }

        // Added on the view's message queue, so the view has been attached before onStickerAdded
        // resizes the window.
        stickerView.post(() -> {
            // Checked again because destoryStickerView may have run between posting and execution.
            if(stickerView == null) return;
            stickerView.addSticker(new DrawableSticker(drawable));
        });
    }

    /**
     * A null sticker means create a new text sticker from the typed text; a non-null one means
     * replace the text of the view's current sticker.
     */
    public void showTextSticker(TextSticker sticker) {

        // The dialog needs a themed context because it is shown from a non-activity context as an
        // overlay window.
        Context context = new ContextThemeWrapper(mContext, R.style.MaterialBaseTheme_Light_Dialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputViewLayout = inflater.inflate(R.layout.aot_overlay_textinput_layout, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(inputViewLayout, false);
        MaterialDialog alert = builder.build();

        final int type;
        // The dialog window has to be an overlay type, since there is no activity window token to
        // attach it to; before Android O it uses TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        EditText inputText = inputViewLayout.findViewById(R.id.edittxt_overlay_text);
        // Input is limited to 24 characters and converted to upper case as typed.
        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24), new InputFilter.AllCaps()});
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action closes the dialog and applies the text; other
                // actions return false.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    alert.dismiss();

                    // In edit mode the new text is applied to the view's current sticker and its
                    // size recomputed from the text.
                    if(sticker != null) {
                        ((TextSticker)stickerView.getCurrentSticker()).setText(inputText.getText().toString());
                        ((TextSticker)stickerView.getCurrentSticker()).resizeText();
                        stickerView.invalidate();
                        return true;
                    } else {
                        // The soft keyboard is hidden explicitly before the sticker is added.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputText.getWindowToken(),0);
                        // Empty text adds nothing here; the dismiss listener then removes the
                        // overlay.
                        if(inputText.getText().length() > 0) {
                            TextSticker textSticker = new TextSticker(mContext);
                            textSticker.setText(inputText.getText().toString());
                            textSticker.setTextColor(inputText.getCurrentTextColor());
                            textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                            textSticker.resizeText();

                            stickerView.addSticker(textSticker);
                        }
                        return true;
                    }
                }

                return false;
            }
        });

        try {
            // The window type must be set before show, or the system refuses to display the dialog
            // outside an activity.
            alert.getWindow().setType(type);
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Editing a sticker, or dismissing with non-empty text, keeps the overlay. Empty
                    // text for a new sticker, including cancelling before typing, tears down the
                    // whole sticker window.
                    if(sticker != null || inputText.getText().toString().length() > 0) {
                        return;
                    }

                    destoryStickerView();
                }
            });
            alert.show();
        } catch (Exception ex) {
            LogUtils.d(TAG, ex.toString());
        }
    }

    /**
     * Every call posts its own delayed hide, and earlier ones are not cancelled, so icons can
     * vanish two seconds after the first of several quick touches.
     */
    private void performHideIcons() {
        // The null check inside runs after the two second delay, covering an overlay destroyed in
        // the meantime.
        stickerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(stickerView == null) return;
                stickerView.setShowIcons(false);
                stickerView.invalidate();
            }
        }, 2000);
    }

    /**
     * Opens a colour wheel seeded with the sticker's current text colour; only the positive button
     * changes the colour.
     */
    private void changeTextColor(StickerView stickerView, Sticker sticker) {

        // Returns without showing a dialog for non-text stickers.
        if(!(sticker instanceof TextSticker)) return;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.MaterialBaseTheme_Light_Dialog);

        final int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        try {
            // The colour is written to the sticker and the given view is redrawn only when the
            // confirm button is pressed; selecting on the wheel and cancelling change nothing.
            AlertDialog dialog = ColorPickerDialogBuilder
                    .with(wrapper)
                    .initialColor(((TextSticker) sticker).getTextColor())
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(selectedColor -> {
                        // callback when a color is selected from the color wheel
                    })
                    .setPositiveButton(mContext.getString(R.string.confirm), (dialog1, selectedColor, allColors) -> {
                        // called when "OK" button is pressed
                        Integer.toHexString(selectedColor);

                        ((TextSticker) sticker).setTextColor(selectedColor);
                        stickerView.invalidate();
                    })
                    .setNegativeButton(mContext.getString(R.string.cancel), (dialog12, which) -> {
                        // called when "Cancel" button is pressed
                    })
                    .build();

            // Like the text dialog, the picker window is switched to an overlay type before show
            // so it can appear over other apps.
            dialog.getWindow().setType(type);
            dialog.show();
        } catch (Exception ex) {

        }
    }
}
