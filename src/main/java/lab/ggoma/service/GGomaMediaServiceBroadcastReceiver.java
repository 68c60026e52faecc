/*
 * Routes system and app broadcasts to the media service: screen and battery events can end a
 * running session, and custom actions toggle mute, control the foreground state, close the service
 * and finish recordings. A screen-off during a live cast does not act at once: it sets
 * mIsScreenOffMode and posts a 5-second delayed check on messageHandler, and a screen-on broadcast
 * in between clears the flag so the check does nothing. A low-battery reading posts a stop event
 * that fires 30 seconds later if the service is still running. A completed recording is handed to
 * the media scanner, and the finished-recording notification is shown only from the scan callback.
 */
package lab.ggoma.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Message;
import android.text.TextUtils;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.MediaScannerManager;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import lab.ggoma.utils.GGomaMediaServiceUtil;

public class GGomaMediaServiceBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GGOMA_TAG";
	private Context mContext = null;
	private GGomaMediaService mediaService = null;
	private GGomaMediaServiceMessageHandler messageHandler = null;
    /**
     * Shared between onReceive and the delayed runnable: set on screen off and cleared on screen
     * on or once the delayed event has fired.
     */
    private boolean mIsScreenOffMode = false;

	public GGomaMediaServiceBroadcastReceiver(Context context, GGomaMediaService service, GGomaMediaServiceMessageHandler handler) {
		this.mediaService = service;
		this.messageHandler = handler;
		this.mContext = context;
		mIsScreenOffMode = false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        // Logs only while the service runs, so broadcasts that arrive while idle are not logged.
        if (mediaService.isRun()) {
            LogUtils.v(TAG, "BroadcastReceiver : action : " + action);
        }

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {

			mIsScreenOffMode = true;
			if (!mediaService.isRun()) {
				return;
			}
			
			// Recording stops at once, but a live cast waits 5000 ms so a quick screen-on can
			// cancel it.
			if (mediaService.isRecordMode()) {
				mediaService.recordStopEvent();
			} else {
				messageHandler.postDelayed(new Runnable() {
					public void run() {
						// Both conditions are checked again because the screen or the service may
						// have changed during the delay.
						if (mIsScreenOffMode && mediaService.isRun()) {
							mediaService.broadCastNGEvent();
                            mIsScreenOffMode = false;
						}
					}
				}, 5000);

			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			mIsScreenOffMode = false;
		} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			try {
				if (!mediaService.isRun()) {
					return;
				}
				
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// A missing scale counts as 100. Example: level 4 and scale 50 give 8, which
				// returns early; level 3 and scale 100 give 3, which schedules the stop.
				int percentage = (level * 100) / scale;
				
				if (percentage > 5) {
					return;
				}
				
				LogUtils.v(TAG, "BroadcastReceiver  ACTION_BATTERY_CHANGED level : " + level + " scale : " + scale + " ratio : " + percentage);

				// Each qualifying battery broadcast posts its own runnable, and each one checks
				// again that the service still runs before stopping the cast.
				messageHandler.postDelayed(new Runnable() {
					public void run() {
						if (!mediaService.isRun()) {
							return;
						}
						mediaService.broadCastStopEvent();
					}
				}, 30000);
			} catch (Exception e) {
                LogUtils.v(TAG, e.toString());
			}
			
		} else if (action.equals("tv.streetgamer.intent.action.ACTION_AUDIO_INPUT_MUTE")) {

			// The mute flag comes from a stored preference, defaulting to false, rather than from
			// the intent, and goes to the recorder or the caster depending on the mode.
			boolean isMute = TrayPreferenceUtils.getBoolean(mContext, "tv.streamon.preference.KEY_RECORD_MUTE", false);
			if (mediaService.isRecordMode()) {
				mediaService.getScreenRecord().setMute(isMute);
			} else {
				mediaService.getScreenCast().setMute(isMute);
			}
			
		} else if (TextUtils.equals("tv.streetgamer.intent.action.ACTION_SCREEN_SHARE_SUCCESS", action)) {

			UIUtils.showToast(mContext, R.string.toast_message_record_permission_success);

		} else if (TextUtils.equals("tv.streetgamer.intent.action.STARTFOREGROUND_ACTION", action)) {

			mediaService.startForeground();

		} else if (TextUtils.equals("tv.streetgamer.intent.action.STOPFOREGROUND_ACTION", action)) {

			mediaService.stopForeground(true);

		} else if (TextUtils.equals("tv.streetgamer.intent.action.GO_TO_STGAMER", action)) {

			mediaService.backButtonEvent();

		} else if (TextUtils.equals("tv.streetgamer.intent.action.ACTION_HIDE_AOT_MENU_BUTTON", action)) {

			// While a session runs, this only shows a toast. Otherwise the service leaves the
			// foreground, stops itself, and sends message 1003 with a Boolean true as obj.
			if (mediaService.isRun()) {
				if (mediaService.isRecordMode()) {
					UIUtils.showToast(mContext, R.string.msg_action_finish_running_record);
				} else {
					UIUtils.showToast(mContext, R.string.msg_action_finish_running_live);
				}
			} else {
				UIUtils.showToast(mContext, R.string.toast_message_finish_recorder);

				if (!mediaService.isRun()) {
					mediaService.stopForeground(true);
					mediaService.stopSelf();
				}
				Message msg = Message.obtain(messageHandler, 1003, true);
				messageHandler.sendMessage(msg);
			}

		} else if (TextUtils.equals("tv.streetgamer.intent.action.ACTION_RECORD_COMPLETE", action)) {

			String filepath = intent.getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_FILE_PATH");
			LogUtils.v(TAG, "ACTION_RECORD_COMPLETE : filepath : " + filepath);
			if (!TextUtils.isEmpty(filepath)) {
				final String finalFilePath = filepath.replace("file://", "");

				MediaScannerManager.scanFile(mContext, finalFilePath, new MediaScannerManager.MediaScannerListener() {
					@Override
					public void onScanComplete(String path, Uri uri) {
						GGomaMediaServiceUtil.showRecordCompleteNotification(mContext, finalFilePath, uri);
					}
				});
			}
			// The stop toast is shown even when the path is missing or empty.
			UIUtils.showToast(mContext, R.string.toast_message_record_stop);
		} else if (TextUtils.equals("tv.streetgamer.intent.action.CLOSE_AD", action)) {
			// The rewarded flag defaults to false when the extra is absent.
			mediaService.checkAD(intent.getBooleanExtra("tv.streetgamer.intent.action.CHECK_REWARDED", false));
		}
	}
}
