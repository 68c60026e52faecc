/*
 * Asks the system media scanner to index a single file or each entry of a directory through one
 * shared MediaScannerConnection. The path, mode, listener and completion count all live in static
 * fields. scanFile or scanDirectory stores them and connects if needed, and the scan starts either
 * immediately or from onMediaScannerConnected once the connection is up. Completions arrive in
 * onScanCompleted, which counts down pendingScans and then calls the listener. release disconnects
 * and drops the instance, so the next request builds and connects a new one.
 */
package com.lanrivio.streamon.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;

public class MediaScannerManager extends MediaScannerConnection {
    private static final int TYPE_FILE = 0;
    private static final int TYPE_DIR = 1;
    private static final String TAG = "GGOMA_TAG_" + MediaScannerManager.class.getSimpleName();
    /**
     * Shared by every request: each scanFile or scanDirectory call overwrites the stored path,
     * mode and listener.
     */
    private static MediaScannerManager mediaScannerManager = null;
    private static String filePath = "";
    private static int fileType = TYPE_FILE;
    private static MediaScannerListener mediaScannerListener;
    private static int pendingScans = 0;

    /**
     * @param context application context.
     */
    private MediaScannerManager(Context context, MediaScannerConnectionClient client) {
        super(context, client);
    }

    /**
     * Created lazily with connectionClient as its callback; once the instance exists, the context
     * passed on later calls is ignored.
     */
    private static MediaScannerManager getInstance(Context context) {
        if (mediaScannerManager == null) {
            mediaScannerManager = new MediaScannerManager(context, connectionClient);
        }

        return mediaScannerManager;
    }

    public static void scanFile(Context context, String filePath) {
        scanFile(context, filePath, null);
    }

    public static void scanFile(Context context, String filePath, MediaScannerListener mediaScannerListener) {

        MediaScannerManager.mediaScannerListener = mediaScannerListener;

        fileType = TYPE_FILE;
        MediaScannerManager.filePath = filePath;

        // While not connected the scan is deferred: connect() leads to onMediaScannerConnected,
        // which calls startScan with the fields stored just above.
        if (!getInstance(context).isConnected()) {
            getInstance(context).connect();
        } else {
            startScan();
        }
    }

    public static void scanDirectory(Context context, String filePath) {
        scanDirectory(context, filePath, null);
    }

    /**
     * Reached only through the public two-argument overload, which passes a null listener.
     */
    private static void scanDirectory(Context context, String filePath, MediaScannerListener mediaScannerListener) {

        MediaScannerManager.mediaScannerListener = mediaScannerListener;


        fileType = TYPE_DIR;
        MediaScannerManager.filePath = filePath;

        if (!getInstance(context).isConnected()) {
            getInstance(context).connect();
        } else {
            startScan();
        }
    }

    private static void startScan() {
        if (mediaScannerManager == null) return;

        LogUtils.n( "filePath : " + filePath);

        switch (fileType) {
            case TYPE_FILE:
                // The MIME type is derived from the path by FileUtils.getMimeType.
                mediaScannerManager.scanFile(filePath, FileUtils.getMimeType(new File(filePath)));
                break;

            case TYPE_DIR:
                File dir = new File(filePath);
                // The filter accepts every name, so subdirectory entries are also handed to the
                // scanner; nothing here recurses into them.
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return true;
                    }
                });

                // listFiles returns null when the path is not a readable directory; then no scan
                // starts and the listener is never called.
                if (files == null) return;

                // pendingScans counts completions still expected. With 3 files, the first two
                // callbacks lower it from 3 to 1, and the third sees 1 and notifies the listener.
                pendingScans = files.length;

                for (File file : files) {
                    mediaScannerManager.scanFile(file.getAbsolutePath(), null);
                }

                break;

        }
    }

    /**
     * Only the connection, the instance and the path are reset; the mode and listener stay until
     * the next request overwrites them.
     */
    public static void release() {

        if (mediaScannerManager == null) return;

        mediaScannerManager.disconnect();
        mediaScannerManager = null;
        filePath = "";
    }

    private static MediaScannerConnectionClient connectionClient = new MediaScannerConnectionClient() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            LogUtils.n(TAG, "onScanCompleted:" + path + ", " + uri);
            LogUtils.n(TAG, "pendingScans : " + pendingScans);
            // A directory scan leaves the count at 1 once it finishes, and the initial value is 0,
            // so a single-file scan, which never sets the count, notifies on its first completion.
            if (pendingScans > 1) {
                pendingScans -= 1;
            } else {
                LogUtils.n(TAG, "else : pendingScans : " + pendingScans);
                if (mediaScannerListener != null) {
                    // The listener receives the path and uri of this last completion, not of the
                    // scanned directory.
                    mediaScannerListener.onScanComplete(path, uri);
                }
            }
        }

        @Override
        public void onMediaScannerConnected() {
            startScan();
        }
    };

    public interface MediaScannerListener {
        void onScanComplete(String path, Uri uri);
    }
}
