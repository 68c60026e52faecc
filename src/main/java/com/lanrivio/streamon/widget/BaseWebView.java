/*
 * A WebView subclass that applies one fixed set of settings from every constructor, plus a static
 * helper that prunes old files from a directory tree by age.
 */
package com.lanrivio.streamon.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Date;

public class BaseWebView extends WebView {

    private static final String TAG = "GGOMA_TAG_" + BaseWebView.class.getSimpleName() ;

    public BaseWebView(Context context) {
        super(context);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Pinch zoom stays on while the on-screen buttons are hidden, caching is off so each load goes
     * to the network, and the wide viewport with overview mode fits the page to the view width.
     */
    private void init() {
        WebSettings webSettings = getSettings();

        webSettings.setDisplayZoomControls(false);  //zoom controls 는 제거한다.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // If any setting here throws, the error is only logged and the settings after it are
        // skipped.
        try {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(false);

            webSettings.setDomStorageEnabled(false);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns how many files and folders were deleted. The cutoff is now minus numDays days, e.g.
     * numDays 2 removes entries last modified over 172,800,000 ms ago; the product is a long
     * because DAY_IN_MILLIS is long. Subfolders are handled first so an emptied folder can then be
     * deleted. If listing fails, the exception is logged and the count so far is returned.
     */
    public static int clearCacheFolder(final File dir, final int numDays) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory())
                        deletedFiles += clearCacheFolder(child, numDays);

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() -
                            numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete())
                            deletedFiles++;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return deletedFiles;
    }
}
