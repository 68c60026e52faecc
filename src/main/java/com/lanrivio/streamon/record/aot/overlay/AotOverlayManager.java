/*
 * Manages the floating overlays that the media service places through one shared WindowManager:
 * image and text stickers, webviews, url-keyed blocks and a single camera overlay. Outside
 * requests are posted to a handler with a short delay, and the add methods then build an overlay,
 * show it and record it in its collection. One shared callback lets stickers, webviews and the
 * camera ask to be hidden and dropped from their collection. removeAll clears those three kinds,
 * while blocks are cleared only by removeToonationAll and are the only overlays told about screen
 * mode changes.
 */
package com.lanrivio.streamon.record.aot.overlay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.FileUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.utils.GGomaImagePickerActivity;

/**
 * Keeps track of the floating overlays that the media service shows through the WindowManager.
 * Stickers and webviews are held in lists, blocks are held by url, and there is at most one camera
 * overlay.
 */
public class AotOverlayManager {
    private static final String TAG = "GGOMA_TAG_" + AotOverlayManager.class.getSimpleName();
    private GGomaMediaService mService;
    private WindowManager mWindowManager;
    /**
     * Created in init from the constructor, so the posting methods can use it without a null
     * check.
     */
    private Handler mHandler = null;
    private List<AotOverlaySticker> mOverlayStickerList = new ArrayList<>();
    private List<AotOverlayWebview> mOverlayWebviewList = new ArrayList<>();
    /**
     * Keyed by url, so each url can have only one block at a time.
     */
    private HashMap<String ,AotOverlayWebviewBlock> mOverlayBlockWebviewList = new HashMap<>();
    private AotOverlayCamera mOverlayCamera;
    /**
     * These four codes are what addOverlay switches on; any other value is ignored.
     */
    public static final int OVERLAY_TYPE_IMAGE = 1000;
    public static final int OVERLAY_TYPE_TEXT = 1001;
    public static final int OVERLAY_TYPE_WEBVIEW = 1002;
    public static final int OVERLAY_TYPE_CAMERA = 1003;

    public AotOverlayManager(GGomaMediaService gGomaMediaService, WindowManager windowManager) {
        this.mService = gGomaMediaService;
        this.mWindowManager = windowManager;
        init();
    }

    private void init() {
        // The handler is used here only to post delayed runnables, so its empty handleMessage is
        // never relied on.
        mHandler = StaticHandlerFactory.create(newHandler);
    }

    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * The work runs 10 ms later on the handler rather than on the calling stack. Without a
     * WindowManager nothing is posted, and any exception inside the switch is logged at verbose
     * level and swallowed.
     */
    public void addOverlay(final int overlayType) {
        if(mWindowManager == null) {return;}
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (overlayType) {
                        case OVERLAY_TYPE_IMAGE: {
                            // The image type adds no sticker by itself. It opens the picker, and
                            // pickPhoto is the method in this class that turns a picked image uri
                            // into a sticker.
                            Intent intent = new Intent(mService, GGomaImagePickerActivity.class);
                            // A Service context has no task of its own, so Android requires
                            // NEW_TASK to start an activity from it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If no activity resolves the intent, the call is skipped instead of
                            // throwing ActivityNotFoundException.
                            if (intent.resolveActivity(mService.getPackageManager()) != null) {
                                mService.startActivity(intent);
                            }
                        }
                        break;
                        case OVERLAY_TYPE_TEXT: {
                            addTextOverlay();
                        } break;
                        case OVERLAY_TYPE_WEBVIEW: {
                            addWebviewOverlay();
                        } break;
                        case OVERLAY_TYPE_CAMERA: {
                            addCamerOverlay();
                        } break;
                        default:
                        break;
                    }
                } catch (Exception e) {
                    LogUtils.v(TAG, e.toString());
                }
            }
        }, 10);
    }

    /**
     * Posted with the same 10 ms delay as addOverlay, with the url passed through unchanged.
     */
    public void addWebView(final String url) {
        if(mWindowManager == null) {return;}
        mHandler.postDelayed(() -> {
            addWebviewOverlay(url);
        }, 10);
    }

    /**
     * Sticker views are destroyed but webviews and the camera are only hidden. Blocks are not
     * touched. If a call throws partway through, the remaining steps, including the list clears,
     * are skipped and the error is only logged.
     */
    public void removeAll() {
        try {
            for(AotOverlaySticker aotOverlaySticker : mOverlayStickerList) {
                aotOverlaySticker.destoryStickerView();
            }
            mOverlayStickerList.clear();
            for(AotOverlayWebview aotOverlayWebview : mOverlayWebviewList) {
                aotOverlayWebview.hide();
            }
            mOverlayWebviewList.clear();
            if(mOverlayCamera != null) {
                mOverlayCamera.hide();
                mOverlayCamera = null;
            }
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Each block is hidden before the map is cleared, so no shown block is left without a
     * reference.
     */
    public void removeToonationAll() {
        try {
            for(String key : mOverlayBlockWebviewList.keySet()) {
                AotOverlayWebviewBlock block = mOverlayBlockWebviewList.get(key);
                if(block != null) {
                    block.hide();
                }
            }
            mOverlayBlockWebviewList.clear();
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Runs 500 ms later. An intent with no data uri adds nothing. The uri is resolved to a file
     * and decoded into a drawable, and a failure at any step is logged at debug level.
     */
    public void pickPhoto(final Intent intent) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = intent.getData();
                    if(uri == null) {
                        return;
                    }
                    File selFile = FileUtils.getFile(mService, uri);
                    AotOverlaySticker stickerView = new AotOverlaySticker(mService, mWindowManager, aotOverlayCallback);
                    stickerView.createStickerView(true);
                    stickerView.showDrawableSticker(Drawable.createFromPath(selFile.getAbsolutePath()));
                    mOverlayStickerList.add(stickerView);
                } catch (Exception e) {
                    LogUtils.d(TAG, e.toString());
                }
            }
        }, 500);
    }

    /**
     * Each removal hides or destroys the overlay first and then drops it from its list. Removing
     * an overlay that is not in the list only hides it. The interface has no block removal, so
     * blocks leave only through removeToonationAll.
     */
    private AotOverlayCallback aotOverlayCallback = new AotOverlayCallback() {
        @Override
        public void onRemoveWebview(AotOverlayWebview webview) {
            if(webview == null) {return;}
            webview.hide();
            if(mOverlayWebviewList.contains(webview)) {
                mOverlayWebviewList.remove(webview);
            }
        }

        @Override
        public void onRemoveSticker(AotOverlaySticker sticker) {
            if(sticker == null) {return;}
            sticker.destoryStickerView();
            if(mOverlayStickerList.contains(sticker)) {
                mOverlayStickerList.remove(sticker);
            }
        }

        @Override
        public void onRemoveCamera(AotOverlayCamera camera) {
            if(camera == null) {return;}
            // Clearing the field lets a later addCamerOverlay create a new camera overlay.
            mOverlayCamera.hide();
            mOverlayCamera = null;
        }
    };

    /**
     * Runs on the caller's thread with no delay and no WindowManager check, unlike addOverlay.
     */
    public void addTextOverlay() {
        AotOverlaySticker stickerView = new AotOverlaySticker(mService, mWindowManager, aotOverlayCallback);
        stickerView.createStickerView(true);
        stickerView.showTextSticker(null);
        mOverlayStickerList.add(stickerView);
    }

    public void addWebviewOverlay() {
        // An empty url is passed to the webview.
        this.addWebviewOverlay("");
    }

    /**
     * Every call adds a new webview, even for a url that is already shown. Only blocks are
     * deduplicated by url.
     */
    public void addWebviewOverlay(final String url) {
        AotOverlayWebview ggomaOverlayWebview = new AotOverlayWebview(mService, mWindowManager, url, aotOverlayCallback);
        ggomaOverlayWebview.show();
        mOverlayWebviewList.add(ggomaOverlayWebview);
    }

    public interface AotOverlayCallback {
        void onRemoveWebview(AotOverlayWebview webview);
        void onRemoveSticker(AotOverlaySticker sticker);
        void onRemoveCamera(AotOverlayCamera camera);
    }

    public void addToonationOverlay(String url, String positionKey, String position) {
        // A repeat url only shows the "already added" toast. The position key and position from
        // the repeat call are ignored.
        if(!mOverlayBlockWebviewList.containsKey(url)) {
            // The first call for a url creates the block with its position key and position, shows
            // it, stores it under the url and confirms with a toast.
            AotOverlayWebviewBlock block = new AotOverlayWebviewBlock(mService, mWindowManager, url, aotOverlayCallback, positionKey, position);
            block.show();
            mOverlayBlockWebviewList.put(url, block);
            UIUtils.showToast(mService, R.string.overlay_added);
        } else {
            UIUtils.showToast(mService, R.string.overlay_already_added);
        }
    }

    public void addCamerOverlay() {
        // These two early returns keep at most one camera overlay, and none is created while the
        // camera cannot be opened.
        if(mOverlayCamera != null) {
            return;
        }
        if(!Utils.checkCameraOpenAvailable()) {
            return;
        }
        mOverlayCamera = new AotOverlayCamera(mService, mWindowManager, aotOverlayCallback);
        mOverlayCamera.show();
    }

    public void changeScreenMode() {
        try {
            // Only blocks get the screen change. Stickers, webviews and the camera are not
            // notified.
            for(String key : mOverlayBlockWebviewList.keySet()) {
                AotOverlayWebviewBlock block = mOverlayBlockWebviewList.get(key);
                if(block != null) {
                    block.changeScreen();
                }
            }
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
        }
    }
}
