/*
 * Walks a paid user through every overlay the floating menu offers during a recording, then
 * removes them all, and checks that a free user gets an upgrade message instead. Each overlay is
 * reached through overlay(), which opens the menu's overlay list and picks one item. The result is
 * then found among the windows Aot lists, using the recursive view searches at the bottom of the
 * class. Stored alert addresses and a saved panel are written to preferences before Home starts,
 * so the overlays that read them can find them. The paid flag is set only after Home's own check
 * has written it. The WebViews are captured before remove-all so their destruction can still be
 * checked afterwards.
 */
package com.lanrivio.streamon.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.widget.stickerview.DrawableSticker;
import com.lanrivio.streamon.widget.stickerview.StickerView;
import com.lanrivio.streamon.widget.stickerview.TextSticker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.utils.GGomaImagePickerActivity;

/** Job 16: a paid user's overlays while recording, each from the floating menu's overlay list. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobTest {
    /**
     * The test application, used as the context for preferences, strings and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default locale captured at construction, before the paid test switches it, so tearDown can
     * put it back for later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // Drops any audio record source installed for the recording, so the next test starts
        // without one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void paidUserAddsEveryOverlayThenRemovesThem() throws Exception {
        Locale.setDefault(Locale.KOREA);
        // Per-user preference keys are the base key with this user number appended.
        String user = Aot.USER_NO;
        // Addresses stored earlier: the alert boxes (jobs 8, 12) and Toonation's widgets with their saved panels (job 9).
        TrayPreferenceUtils.setString(app, "KEY_TWIP_ALERT_URL" + user, "http://127.0.0.1:9/twip/alert");
        TrayPreferenceUtils.setString(app, "KEY_TOONATION_ALERT_URL" + user, "http://127.0.0.1:9/toon/alert");
        TrayPreferenceUtils.setString(app, "KEY_AFREECA_ALERT_URL" + user, "http://127.0.0.1:9/afreeca/alert");
        TrayPreferenceUtils.setString(app, "KEY_TOONATION_ALERBOX_URL", "http://127.0.0.1:9/toon/widget/alertbox");
        // The saved panel as x, y, width, height: the Toonation block asserted below lands at x
        // 40, y 60, 300 by 150.
        TrayPreferenceUtils.setString(app, "KEY_TOONATION_SCREEN_LANDSCAPEKEY_TOONATION_ALERT_POSITION", "40.0,60.0,300,150");
        // Registers a front-facing camera in the shadow camera list before Home starts, for the
        // camera overlay added later.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        Aot.microphone();

        Aot.homeWithFloatingMenu(app, R.id.activity_main_record);
        GGomaMediaService service = Aot.service();
        // Home's paid-state check has answered (unpaid); the test makes the user paid.
        Aot.until(() -> !TrayPreferenceUtils.getBoolean(app, "tv.streamon.preference.KEY_PEM" + user, true));
        TrayPreferenceUtils.setBoolean(app, "tv.streamon.preference.KEY_PEM" + user, true);
        // Starts recording from the floating menu and confirms its dialog; the test adds overlays
        // only after the service reports record mode.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.menu_record_rec_start));
        Aot.clickDialogButton(true);
        Aot.until(service::isRecordMode);

        // Image sticker: the picker screen, the gallery's answer, then the service's pickPhoto.
        overlay(R.id.menu_action_overlay_image);
        // The image item must have started the picker screen; its intent is used to build that
        // screen so the screen gets the same extras.
        Intent picker = Aot.nextStartedActivity(app, GGomaImagePickerActivity.class);
        // Lists the media service as running in the shadow activity manager, so any
        // running-service check the picker screen makes finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GGomaMediaService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        GGomaImagePickerActivity pickerScreen = Robolectric.buildActivity(GGomaImagePickerActivity.class, picker).setup().get();
        Aot.idle();
        // Answers the picker's own request to the gallery with a 16 by 16 PNG from the cache
        // directory, as a successful pick.
        shadowOf(pickerScreen).receiveResult(shadowOf(pickerScreen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // Waits until exactly one sticker window exists and it holds a sticker; getCurrentSticker
        // is null on a StickerView without one, as StickerViewTest's delete step shows.
        Aot.until(() -> stickers().size() == 1 && stickers().get(0).getCurrentSticker() != null);
        assertTrue(stickers().get(0).getCurrentSticker() instanceof DrawableSticker);
        assertTrue(pickerScreen.isFinishing());

        // Text sticker: typed text, then its colour and its text changed from the sticker's settings.
        overlay(R.id.menu_action_overlay_text);
        type("HELLO");
        // Index 1 is the second sticker window in the order the window list gives; the image
        // sticker holds index 0.
        StickerView textView = stickers().get(1);
        TextSticker text = (TextSticker) textView.getCurrentSticker();
        // The sticker's text is read from its private field text by reflection.
        assertEquals("HELLO", ReflectionHelpers.getField(text, "text"));
        openSettings(textView);
        Aot.clickPopupItem(R.id.menu_action_overlay_text_color);
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the swatch whose tag is the opaque red ARGB value and keeps that value to compare
        // with the sticker's colour after the positive button.
        int red = pickSwatch(colours.getWindow().getDecorView(), 0xFFFF0000);
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Aot.idle();
        assertEquals(red, text.getTextColor());
        openSettings(textView);
        Aot.clickPopupItem(R.id.menu_action_overlay_text_modify);
        type("BYE");
        assertEquals("BYE", ReflectionHelpers.getField(text, "text"));
        // closed again without typing: the sticker stays as it was
        openSettings(textView);
        Aot.clickPopupItem(R.id.menu_action_overlay_text_modify);
        ShadowDialog.getLatestDialog().dismiss();
        Aot.idle();
        assertEquals(2, stickers().size());
        assertEquals("BYE", ReflectionHelpers.getField(text, "text"));

        // Web page overlay and its address dialog.
        overlay(R.id.menu_action_overlay_webview);
        // The page overlay's window is the first window holding the edit-address button; the alert
        // pages added later carry the same button.
        View page = Aot.windowsWith(R.id.btnOverlayWebviewEditUrl).get(0);
        page.findViewById(R.id.btnOverlayWebviewEditUrl).performClick();
        Aot.clickPopupItem(R.id.menu_action_overlay_input_url);
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findInstance(address.getWindow().getDecorView(), EditText.class)).setText("http://127.0.0.1:9/page");
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Aot.idle();
        assertEquals("http://127.0.0.1:9/page", loadedUrl(page));

        // Camera overlay, and the alert overlays from the stored addresses.
        overlay(R.id.menu_action_overlay_camera);
        // The camera overlay is recognised as the one window containing a SurfaceView.
        assertEquals(1, windowsWithInstance(SurfaceView.class).size());
        overlay(R.id.menu_action_overlay_twip);
        overlay(R.id.menu_action_overlay_toonation);
        overlay(R.id.menu_action_overlay_afreeca_alert);
        // All four windows with the edit-address button: the typed page first, then the three
        // alert pages in the order they were added, each loading its stored address.
        List<View> pages = Aot.windowsWith(R.id.btnOverlayWebviewEditUrl);
        assertEquals(4, pages.size());
        assertEquals("http://127.0.0.1:9/twip/alert", loadedUrl(pages.get(1)));
        assertEquals("http://127.0.0.1:9/toon/alert", loadedUrl(pages.get(2)));
        assertEquals("http://127.0.0.1:9/afreeca/alert", loadedUrl(pages.get(3)));

        // Toonation widget block at its saved panel.
        Aot.menuPopup().findViewById(R.id.btn_aot_menu_toonation).performClick();
        Aot.clickPopupItem(R.id.menu_action_toonation_alert);
        // Blocks are told apart from pages by having a WebView but no edit-address button.
        List<View> blocks = blocks();
        assertEquals(1, blocks.size());
        WindowManager.LayoutParams panel = (WindowManager.LayoutParams) blocks.get(0).getLayoutParams();
        assertEquals(40, panel.x);
        assertEquals(60, panel.y);
        assertEquals(300, panel.width);
        assertEquals(150, panel.height);
        assertEquals("http://127.0.0.1:9/toon/widget/alertbox", loadedUrl(blocks.get(0)));
        // Both WebViews are held now, because after removal their windows leave the list and could
        // no longer be searched.
        WebView pageWeb = (WebView) findInstance(pages.get(1), WebView.class);
        WebView blockWeb = (WebView) findInstance(blocks.get(0), WebView.class);

        // Remove all: stickers, pages and the camera go; the Toonation block has its own remove-all.
        overlay(R.id.menu_action_overlay_removeall);
        assertEquals(0, stickers().size());
        assertEquals(0, Aot.windowsWith(R.id.btnOverlayWebviewEditUrl).size());
        assertTrue("a removed page stops", shadowOf(pageWeb).wasDestroyCalled());
        assertEquals(0, windowsWithInstance(SurfaceView.class).size());
        // Remove-all from the overlay list leaves the Toonation block; only the block's own
        // remove-all below takes it away.
        assertEquals(1, blocks().size());
        Aot.menuPopup().findViewById(R.id.btn_aot_menu_toonation).performClick();
        Aot.clickPopupItem(R.id.menu_action_toonation_removeall);
        assertEquals(0, blocks().size());
        assertTrue("a removed block stops", shadowOf(blockWeb).wasDestroyCalled());

        // Stops recording the same way it started, with the dialog confirmed, then waits until the
        // service leaves record mode.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.menu_record_rec_stop));
        Aot.clickDialogButton(true);
        Aot.until(() -> !service.isRecordMode());
    }

    @Test
    public void freeUserIsToldToUpgradeInsteadOfGettingAnOverlay() throws Exception {
        // No paid flag is set here, so the text item must show the upgrade dialog.
        Aot.homeWithFloatingMenu(app, R.id.activity_main_record);
        overlay(R.id.menu_action_overlay_text);
        // Searches the latest dialog's view tree for a TextView showing the need_upgrade string.
        View message = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.need_upgrade));
        assertTrue(message != null && message.isShown());
        assertEquals(0, stickers().size());
    }

    /**
     * Depth-first, pre-order search from v for the first TextView whose text equals the given
     * string; contentEquals compares character content, so styled text still matches. Returns null
     * when no view in the tree matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The floating menu's overlay list, then one of its items. */
    private void overlay(int itemId) {
        // The menu entry is matched by its label string, the item inside the list by its id.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.menu_overlay_manage));
        Aot.clickPopupItem(itemId);
        Aot.idle();
    }

    /** Types into the sticker text dialog and presses the keyboard's done key. */
    private static void type(String text) {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog, which ties this
        // helper to the sticker text dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getCustomView().findViewById(R.id.edittxt_overlay_text);
        input.setText(text);
        // Submits through the editor action with IME_ACTION_DONE, the route a keyboard's done key
        // takes.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Aot.idle();
    }

    /** A tap on the sticker shows its handles; a tap on the bottom-left handle opens its settings. */
    private static void openSettings(StickerView view) {
        float w = view.getCurrentSticker().getCurrentWidth();
        float h = view.getCurrentSticker().getCurrentHeight();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The handle tap is inset one pixel into the sticker's bottom-left corner, assuming the
        // sticker is centred: a 200 by 100 sticker in a 400 by 400 view gives (101, 249).
        tap(view, (view.getWidth() - w) / 2f + 1, (view.getHeight() + h) / 2f - 1);
        Aot.idle();
    }

    /**
     * One tap: down then up at the same point, sharing one down time and 50 ms apart.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clicks the first view tagged with color and returns that same value, so the caller can
     * compare it directly; when no swatch carries the tag, the test fails with a
     * NullPointerException.
     */
    private static int pickSwatch(View content, int color) {
        View swatch = findTagged(content, color);
        swatch.performClick();
        return color;
    }

    /**
     * Pre-order search for the first view whose tag is an Integer equal to color; boxing and
     * equals compare values, so a tag that is not an Integer never matches. Returns null when none
     * does.
     */
    private static View findTagged(View v, int color) {
        if (Integer.valueOf(color).equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) v).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Pre-order search returning v itself, or its first descendant that is an instance of type
     * (subclasses included); null when there is none.
     */
    private static View findInstance(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findInstance(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Windows from Aot's list that have at least one view of type anywhere in their tree, kept in
     * list order.
     */
    private static List<View> windowsWithInstance(Class<?> type) {
        List<View> found = new java.util.ArrayList<>();
        for (View v : Aot.windows()) {
            if (findInstance(v, type) != null) {
                found.add(v);
            }
        }
        return found;
    }

    /**
     * Only windows whose root view is itself a StickerView count; a StickerView nested inside
     * another root is not found here.
     */
    private static List<StickerView> stickers() {
        List<StickerView> found = new java.util.ArrayList<>();
        for (View v : Aot.windows()) {
            if (v instanceof StickerView) {
                found.add((StickerView) v);
            }
        }
        return found;
    }

    /** Toonation widget blocks: a page window without the page overlay's bar. */
    private static List<View> blocks() {
        List<View> found = new java.util.ArrayList<>();
        // Candidates are windows holding R.id.container; page overlays also have the edit-address
        // button and are dropped, as are windows without a WebView.
        for (View v : Aot.windowsWith(R.id.container)) {
            if (v.findViewById(R.id.btnOverlayWebviewEditUrl) == null && findInstance(v, WebView.class) != null) {
                found.add(v);
            }
        }
        return found;
    }

    /**
     * The last URL the shadow recorded for the first WebView in the window's tree.
     */
    private static String loadedUrl(View window) {
        return shadowOf((WebView) findInstance(window, WebView.class)).getLastLoadedUrl();
    }

    /**
     * Writes a 16 by 16 ARGB bitmap as PNG at quality 100 into the cache directory, overwriting
     * any earlier file of that name; try-with-resources closes the stream before the file is
     * handed to the picker.
     */
    private File png() throws Exception {
        File file = new File(app.getCacheDir(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
