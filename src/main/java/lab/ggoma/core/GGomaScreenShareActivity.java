/*
 * Lets the user grant screen capture and hands the grant to GGomaMediaService, with no visible UI
 * of its own. onCreate starts and binds the service, then launches the system screen-capture
 * consent dialog. onActivityResult uses the bound service interface to enable screen sharing and
 * create the media projection, then sends optional broadcasts and closes the activity. The result
 * can only be forwarded if the service connection has completed before the dialog returns;
 * otherwise the grant is dropped and the activity still finishes. onDestroy releases the binding.
 */
package lab.ggoma.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;

import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.service.IGGomaMediaService;

public class GGomaScreenShareActivity extends Activity
{
    private static final String TAG = "GGOMA_TAG_" + GGomaScreenShareActivity.class.getSimpleName();

    /**
     * Set by the ServiceConnection callbacks; null until the bind completes and again after the
     * service disconnects, and onActivityResult checks it before every use.
     */
    private IGGomaMediaService mRecorderService = null;
    private ServiceConnection mRecorderServiceConnection = null;

    private MediaProjectionManager projectionManager;

    private static final int PERMISSION_CODE = 1;

    /**
     * Both flags default to true, so a caller that passes no extras gets both broadcasts after a
     * successful hand-off.
     */
    private boolean isPopupRecordSelectView = true;
    private boolean isScreenShareSuccessBroadcast = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // requestWindowFeature must run before setContentView, so the two stay together in one
            // guarded block; a failure is only logged and setup continues.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_screenshare);
        }catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
        }

        if ( getIntent() != null )
        {
            isPopupRecordSelectView = getIntent().getBooleanExtra("selectGameSendBroadCast", true);
            isScreenShareSuccessBroadcast = getIntent().getBooleanExtra("screenShareSuccessBroadCast", true);
        }

        // 레코더 서비스 연결 준비
        mRecorderServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Converts the raw binder into the AIDL proxy, which works whether the service
                // runs in this process or another one.
                mRecorderService = IGGomaMediaService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                mRecorderService = null;
            }
        };

        // 서비스 구동
        final Intent startRecorderServiceIntent = new Intent(this, GGomaMediaService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy,
        // so the projection created in it outlives this short-lived activity.
        startService(startRecorderServiceIntent);
        if (mRecorderServiceConnection != null) {
            bindService(startRecorderServiceIntent, mRecorderServiceConnection, Context.BIND_AUTO_CREATE);
        }

        try
        {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            final Intent permissionIntent = projectionManager.createScreenCaptureIntent();
            // Only launches the consent dialog if some activity can handle the intent; if none
            // can, no result ever arrives, so finish is never called and the activity stays open.
            if ( permissionIntent.resolveActivity(getPackageManager()) != null )
            {
                startActivityForResult(permissionIntent, PERMISSION_CODE);
            }
        } catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
        }

        LogUtils.v(TAG, "onCreate() 002");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogUtils.v(TAG, "onActivityResult resultCode " + resultCode + " requestCode : " + requestCode);
        if (requestCode == PERMISSION_CODE )
        {
            // A null data intent means there is no capture grant to forward. A null service means
            // the bind has not completed yet; in both cases nothing is sent.
            if (mRecorderService != null && data != null)
            {
                try {
                    mRecorderService.setScreenShareEnable(true);

                    // resultCode is passed on unchecked, so the service receives the user's answer
                    // as is, including a cancel.
                    mRecorderService.createMediaProjection(resultCode, data);

                    // The two broadcasts are independent and are sent in this order: record select
                    // game first, then screen share success.
                    if(isPopupRecordSelectView == true) {
                        LogUtils.v(TAG, "sendBroadcast ACTION_RECORD_SELECT_GAME");
                        Intent updateVideoInfoIntent = new Intent("tv.streetgamer.intent.action.ACTION_RECORD_SELECT_GAME");
                        sendBroadcast(updateVideoInfoIntent);
                    }

                    if(isScreenShareSuccessBroadcast == true) {
                        LogUtils.v(TAG, "sendBroadcast ACTION_SCREEN_SHARE_SUCCESS");
                        Intent updateVideoInfoIntent = new Intent("tv.streetgamer.intent.action.ACTION_SCREEN_SHARE_SUCCESS");
                        sendBroadcast(updateVideoInfoIntent);
                    }

                } catch (Exception e)
                {
                    LogUtils.v(TAG, e.toString());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request code and outcome, so the activity always closes after the dialog
        // returns.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        LogUtils.v(TAG, "onDestroy()");

        // The field is nulled after unbinding so a repeated onDestroy cannot unbind twice.
        if (mRecorderServiceConnection != null) {
            unbindService(mRecorderServiceConnection);
            mRecorderServiceConnection = null;
        }

        super.onDestroy();
    }
}
