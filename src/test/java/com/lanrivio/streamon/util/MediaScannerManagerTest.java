package com.lanrivio.streamon.util;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.record.RecordJobTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The scan that announces a recording (job 11): a file the media store cannot index still completes the scan. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerManagerTest {

    @After
    public void indexAgain() {
        RecordJobTest.MediaStoreStandIn.indexed = Uri.parse("content://media/external/video/media/1");
        MediaScannerManager.release();
    }

    @Test
    public void fileTheStoreCannotIndexStillCompletesTheScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordJobTest.MediaStoreStandIn.indexed = null;
        Robolectric.buildContentProvider(RecordJobTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        File video = File.createTempFile("clip", ".mp4");
        String[] completed = new String[1];
        // Starts as Uri.EMPTY rather than null, so assertNull below proves the callback wrote
        // null; one-element arrays let the lambda hand back its results.
        Uri[] address = {Uri.EMPTY};

        MediaScannerManager.scanFile(app, video.getPath(), (path, uri) -> {
            address[0] = uri;
            completed[0] = path;
        });
        // Waits on the path, which the callback sets after the address.
        StandInSession.waitUntil(() -> completed[0] != null);
        assertNull(address[0]);
    }
}
