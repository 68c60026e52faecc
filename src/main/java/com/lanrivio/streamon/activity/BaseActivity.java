/*
 * Base activity for the app's screens that manages the binding to GGomaMediaService, the recording
 * and streaming service. onResume binds only when that service is already running. requestRecord
 * checks login, overlay permission, service availability and screen-record permission. The first
 * permission grant starts a bind with a one-shot callback that reruns requestRecord once
 * connected, and later grants with a connected service start recording. A receiver registered in
 * onStart repeats the grant path for the select-game action. onStop unregisters that receiver,
 * unbinds and resets the connection state.
 */
package com.lanrivio.streamon.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import java.util.ArrayList;
import java.util.List;

import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.service.IGGomaMediaService;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "GGOMA_TAG_" + BaseActivity.class.getSimpleName();

    /**
     * Created in onCreate from an empty message handler. onStop clears all of its pending
     * callbacks and messages.
     */
    protected Handler mHandler = null;
    /**
     * Set in onCreate and again whenever the window regains focus. It serves as the context for
     * permission requests, progress dialogs and colour lookups.
     */
    protected AppCompatActivity mAct;
    protected SystemBarTintManager mStatusBarTintManager;
    protected FrameLayout mPlayerView;

    private CharSequence mActionBarTitle;

    /**
     * Binder proxy to the media service. It is null before connection, after a disconnect and
     * after onStop, and most methods below return quietly while it is null.
     */
    private IGGomaMediaService mRecorderService = null;
    private ServiceConnection mRecorderServiceConnection = null;
    /**
     * One-shot hook run when a bind connects. The permission handlers set it and it clears itself
     * after running, and setServiceCallback replaces whatever is pending.
     */
    private onServiceCallback mServiceCallback;
    /**
     * The last isStreaming value given to requestRecord. The select-game receiver reuses it
     * because its broadcast carries no such value.
     */
    private boolean mIsStreamingForIntent;
    /**
     * Set true when a permission grant starts a bind, and cleared only in onStop.
     */
    private boolean mIsConnectMediaService;


    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mAct = this;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        settingBroadcast();
    }

    private void settingStatusBar() {
        // The tint manager is only created on KitKat and earlier. Its colour lookup uses mAct,
        // which onCreate assigns before calling this method.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mStatusBarTintManager = new SystemBarTintManager(this);
            mStatusBarTintManager.setStatusBarTintEnabled(true);
            mStatusBarTintManager.setNavigationBarTintEnabled(true);
            mStatusBarTintManager.setTintColor(ContextCompat.getColor(mAct, R.color.colorPrimary));
            mStatusBarTintManager.setNavigationBarAlpha(0f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = this;
        settingStatusBar();

        // Built only after super.onCreate and mAct are in place; onStop's cleanup depends on this
        // handler existing.
        mHandler = StaticHandlerFactory.create(newHandler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop, so the receiver only listens while
        // the activity is started.
        settingBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans up to 1000 running services by class name and connects only when the media service
        // is already running. Merely opening a screen therefore never launches it. Any exception
        // is swallowed and leaves the activity unbound.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(GGomaMediaService.class.getName())) {
                    connectMediaService();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (mRecorderServiceConnection != null) {
            LogUtils.n(TAG, "\n########### unbindService " + getLocalClassName() + " ###########\n");
            // Unbinding in onStop pairs with the check in onResume. Clearing these fields makes the
            // next connectMediaService build a fresh connection, and the next record request bind again.
            unbindService(mRecorderServiceConnection);
            mRecorderServiceConnection = null;
            mRecorderService = null;
            mIsConnectMediaService = false;
        }

        if (mHandler != null) {
            // A null token removes every pending callback and message, so nothing posted earlier
            // runs after the activity stops.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void settingBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.streetgamer.intent.action.ACTION_RECORD_SELECT_GAME");
        // Registered as not exported, so other apps cannot deliver this action to the receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * May return null until the bind connects, and again after onStop.
     */
    public IGGomaMediaService getRecorderService() {
        return mRecorderService;
    }

    public void setServiceCallback(onServiceCallback l){
        mServiceCallback = l;
    }

    /**
     * Returns without changes when no support action bar is installed. The background colour is
     * resolved through mAct.
     */
    protected void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mAct, R.color.colorPrimary)));
        actionBar.setElevation(0f);


    }

    /**
     * Stores the title and applies it only if an action bar exists.
     */
    public void restoreActionBar(String actionbarTitle){
        mActionBarTitle = actionbarTitle;
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(mActionBarTitle);
        }
    }

    /**
     * Example with no prior bind: after login and overlay checks pass and the null service skips
     * the availability check, the first grant sets the flag, shows progress, installs the callback
     * and binds. On connect the callback calls this method again. That call dismisses the progress
     * dialog, and its grant finds the flag set and the service present, so showStreamingSetting
     * runs.
     */
    public void requestRecord(final boolean isStreaming) {
        // Saved before the login check, so the receiver sees the latest value even when this call
        // returns early.
        mIsStreamingForIntent = isStreaming;

        if (!Utils.login(mAct)) {
            return;
        }

        try {
            // Closes the progress dialog that a previous grant showed while binding.
            UIUtils.dismissProgressDialog(mAct);

            // draw permission check
            if (!PermissionUtils.requestOverlayDrawPermission(mAct)) {
                return;
            }

            // Only a connected service that reports itself unavailable stops the request here. A
            // null service passes through so that the grant path can bind.
            if (mRecorderService != null && !mRecorderService.isAvailable()) {
                return;
            }

            PermissionUtils.requestRecordScreenPermission(mAct, new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    try {
                        // The flag is cleared when onStop unbinds. The first grant after that binds
                        // and retries, and later grants need an already bound service or they
                        // return at the null check.
                        if (!mIsConnectMediaService) {
                            mIsConnectMediaService = true;
                            UIUtils.showProgressDialog(mAct);
                            mServiceCallback = new onServiceCallback() {
                                @Override
                                public void onServiceConnected(IGGomaMediaService service) {
                                    requestRecord(isStreaming);
                                    mServiceCallback = null;
                                }
                            };
                            connectMediaService();
                            return;
                        }

                        if (mRecorderService == null) {
                            return;
                        }

                        showStreamingSetting(isStreaming);

                    } catch (Exception e) {
                        LogUtils.d(TAG, e.toString());
                    }
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                }
            });
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }

    }

    /**
     * True only while a connected service is running and not in record mode. Remote errors count
     * as false.
     */
    public boolean isLiveRunning() {
        if (mRecorderService != null) {
            try {
                if (mRecorderService.isRun() && !mRecorderService.isRecordMode()) {
                    return true;
                }
            } catch (Exception e) {
                LogUtils.d(TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * The intent and mic value reach the service only while it is connected and running.
     */
    public void checkRaidMode(Intent data, String mic) {
        if (mRecorderService != null) {
            try {
                if (mRecorderService.isRun()) {
                    mRecorderService.checkRaidMode(data, mic);
                }
            } catch (Exception e) {
                LogUtils.d(TAG, e.toString());
            }
        }
    }

    /**
     * Forwards the picked-photo result only when the service is connected. Remote errors are
     * logged, not thrown.
     */
    public void userPickPhoto(Intent data) {
        try {
            if (mRecorderService == null) {
                return;
            }

            mRecorderService.pickPhoto(data);

        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    private void showStreamingSetting(boolean isStreaming) {
        // Starts the service's recording flow with an empty package and URL.
        startRecordGameApp("", "", isStreaming);
    }

    private void startRecordGameApp(String gamePkg, String gameUrl, boolean isStreaming) {
        if (mRecorderService != null) {
            try {
                mRecorderService.startRecordTargetGame(gamePkg, gameUrl, isStreaming);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets or clears the translucent status flag in the window attributes. Passing them back with
     * setAttributes applies the change.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The first call creates the connection. Later calls reuse it and, when a proxy already
     * exists, run any waiting callback at once. Both paths call startService before binding, which
     * keeps the service alive on its own after a later unbind.
     */
    private void connectMediaService() {
        Intent i;
        if (mRecorderServiceConnection == null) {
            mRecorderServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Wraps the binder in the proxy before the callback runs, so the callback and
                    // getRecorderService see the connected service.
                    mRecorderService = IGGomaMediaService.Stub.asInterface(service);
                    if (mServiceCallback != null) {
                        mServiceCallback.onServiceConnected(mRecorderService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the proxy is cleared; the connection and the connect flag stay. Grants
                    // then return at the null check until a reconnect or onStop resets the state.
                    mRecorderService = null;
                }
            };

            i = new Intent(this, GGomaMediaService.class);
        } else {

            // A bind still pending calls the callback when it connects.
            if (mServiceCallback != null && mRecorderService != null) {
                mServiceCallback.onServiceConnected(mRecorderService);
            }

            i = new Intent(this, GGomaMediaService.class);
        }

        LogUtils.n(TAG, "\n########### startService " + getLocalClassName() + " ###########\n");
        startService(i);
        if (mRecorderServiceConnection != null) {
            LogUtils.n(TAG, "\n########### bindService " + getLocalClassName() + " ###########\n");
            bindService(i, mRecorderServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Mirrors the grant handling in requestRecord, but skips the login, overlay and availability
     * checks and shows no progress dialog. Once connected, its callback calls requestRecord with
     * the saved streaming flag, which runs those checks.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("tv.streetgamer.intent.action.ACTION_RECORD_SELECT_GAME", intent.getAction())) {
                PermissionUtils.requestRecordScreenPermission(mAct, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            if (!mIsConnectMediaService) {
                                mIsConnectMediaService = true;
                                mServiceCallback = new onServiceCallback() {
                                    @Override
                                    public void onServiceConnected(IGGomaMediaService service) {
                                        requestRecord(mIsStreamingForIntent);
                                        mServiceCallback = null;
                                    }
                                };

                                connectMediaService();
                                return;
                            }

                            if (mRecorderService == null) {
                                return;
                            }

                            showStreamingSetting(mIsStreamingForIntent);

                        } catch (Exception e) {
                            LogUtils.d(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                });
            }
        }
    };

    /**
     * Ends by popping the top entry off the support fragment back stack.
     */
    public void onResultBundle(Bundle bundle) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 2; i >= 0; i--) {
            final Fragment fragment = fragments.get(i);
        }

        getSupportFragmentManager().popBackStack();
    }


    public void onSectionAttached(int number) {
    }

    /**
     * Invoked from the connection's onServiceConnected, or directly by connectMediaService when a
     * proxy already exists.
     */
    public interface onServiceCallback {
        void onServiceConnected(IGGomaMediaService service);
    }
}
