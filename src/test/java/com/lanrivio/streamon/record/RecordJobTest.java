/*
 * Records screen and microphone through the floating menu, then checks the written MP4, the
 * media-store scan and the completion notification; a second test checks that Home starts capture
 * again after being stopped and restarted. There is no real virtual display, so the test reaches
 * the display core's encoder by reflection. It queues a key frame, and later an end-of-stream
 * buffer, into that encoder's MediaCodec with GGomaRecordCoresTest.queue. MediaStoreStandIn is
 * registered under MediaStore.AUTHORITY before Home starts, so the scan at the end reaches it. Its
 * static fields are shared with MediaScannerManagerTest, which changes indexed and restores it.
 */
package com.lanrivio.streamon.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static lab.ggoma.core.GGomaRecordCoresTest.indexOf;
import static lab.ggoma.core.GGomaRecordCoresTest.queue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.MainActivity;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lab.ggoma.core.GGomaDisplayEncoderCore;
import lab.ggoma.core.GGomaScreenShareActivity;
import lab.ggoma.core.GGomaVideoEncoderCore;
import lab.ggoma.service.GGomaMediaService;

/** Job 11: Home's record button, the capture consent, the floating menu's record start, mute, stop, and the file. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops any audio record source installed for the recording, so the next test starts
        // without one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsScreenAndMicrophoneToMp4ThenAnnouncesIt() throws Exception {
        Aot.microphone();
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        Aot.homeWithFloatingMenu(app, R.id.activity_main_record);
        GGomaMediaService service = Aot.service();
        // The record item is found in the popup view by its label.
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.menu_record_rec_start));
        Aot.clickDialogButton(true);
        Aot.until(service::isRecordMode);
        assertEquals(app.getString(R.string.toast_message_record_start), Aot.lastToast());

        // The screen: frames drawn into the display core's encoder, as the virtual display would.
        GGomaDisplayEncoderCore display = org.robolectric.util.ReflectionHelpers.getField(service.getScreenRecord(), "displayEncoderCore");
        MediaCodec screen = ((GGomaVideoEncoderCore) display.getEncodeCore()).getMediaCodec();
        // An ASCII payload, so it can be found in the file later by a plain byte search.
        byte[] frame = "screen frame (key)".getBytes(StandardCharsets.US_ASCII);
        Aot.sleep(1500); // the display core starts draining a second after the start
        // Queued as a key frame once the core has begun draining; the following sleep leaves it
        // time to take the frame.
        queue(screen, frame, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Aot.sleep(300);

        // Mute from the floating menu while recording.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.menu_record_mute));
        Aot.idle();
        // The mute choice is in preferences at once; the service and the menu's mute mark are
        // waited for separately.
        assertTrue(TrayPreferenceUtils.getBoolean(app, "tv.streamon.preference.KEY_RECORD_MUTE", false));
        Aot.until(service::isMute);
        View muteMark = Aot.viewOf("AotMenuView").findViewById(R.id.imgview_aot_menu_mute);
        Aot.until(() -> muteMark.getVisibility() == View.VISIBLE);

        // Stop from the floating menu.
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.menu_record_rec_stop));
        Aot.clickDialogButton(true);
        // After the stop, an empty buffer flagged end-of-stream ends the screen codec's output,
        // the way a display would end its stream; the completion broadcast is awaited only after
        // it.
        queue(screen, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        Aot.until(() -> completion() != null);
        // The broadcast carries the file path under this extra key.
        String path = completion().getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_FILE_PATH");

        byte[] recorded = Files.readAllBytes(new File(path).toPath());
        assertTrue(path.endsWith(".mp4"));
        // indexOf from GGomaRecordCoresTest gives the first offset of a pattern: the frame must
        // start the file at offset 0, and the microphone bytes must appear after it.
        assertTrue("the screen frame is in the file", indexOf(recorded, frame) == 0);
        assertTrue("microphone samples are in the file", indexOf(recorded, new byte[]{0x5A, 0x5A, 0x5A, 0x5A}) > 0);
        // Scanned into the media store, then the completion notification that opens the video, and the toast.
        Aot.until(() -> recordComplete() != null);
        assertEquals(path, MediaStoreStandIn.scanned);
        assertTrue(shadowOf(recordComplete().contentIntent).isImmutable());
        assertEquals("content://media/external/video/media/1", shadowOf(recordComplete().contentIntent).getSavedIntent().getDataString());
        assertEquals(app.getString(R.string.toast_message_record_stop), Aot.lastToast());
    }

    @Test
    public void recordPressedAgainAfterHomeWasLeftBindsTheServiceAgain() throws Exception {
        ActivityController<MainActivity> home = Aot.home(app);
        home.get().findViewById(R.id.activity_main_record).performClick();
        Aot.idle();
        Aot.nextStartedActivity(app, GGomaScreenShareActivity.class);
        home.pause().stop(); // Home lets the service go
        // Home comes back through restart, start and resume, the path taken when returning to it.
        home.restart().start().resume();

        // A second press must again lead to the capture consent screen.
        home.get().findViewById(R.id.activity_main_record).performClick();
        Aot.idle();
        Aot.nextStartedActivity(app, GGomaScreenShareActivity.class);
    }

    /**
     * Returns the first posted notification whose title extra equals msg_record_complete_title, or
     * null while none is posted, so it can serve as a wait condition.
     */
    private Notification recordComplete() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (app.getString(R.string.msg_record_complete_title).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The system's media store: answers the scan of a file with its content address (none when it can't index it). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Path from the last call, static so tests can read it after the app's scan; it stays set
         * between tests unless reset.
         */
        public static String scanned;
        /**
         * Address returned for every scan; MediaScannerManagerTest sets it to null and restores
         * this value afterwards.
         */
        public static Uri indexed = Uri.parse("content://media/external/video/media/1");

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, indexed);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * No rows: every other provider operation returns null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Returns the first broadcast sent with the record-complete action, or null while none has
     * been sent.
     */
    private Intent completion() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("tv.streetgamer.intent.action.ACTION_RECORD_COMPLETE".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
