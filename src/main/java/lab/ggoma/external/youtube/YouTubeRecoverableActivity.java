/*
 * Starts and binds the media service, requests the user's YouTube broadcasts, and reports to the
 * service whether live streaming is available through checkLiveAvailableResult(1, ...). A non-null
 * list reports true and finishes, while a non-empty error shows a toast and finishes. An
 * authorization request returns here with code 1003. Consent recreates the activity, which repeats
 * the request, and refusal reports false. mRecorderService is set only by the binding callback, so
 * every call on it is wrapped in try/catch.
 */
package lab.ggoma.external.youtube;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.Toast;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.List;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.service.IGGomaMediaService;

public class YouTubeRecoverableActivity extends Activity {

	/** TAG */
	private static final String TAG = "GGOMA_TAG";
	
	private IGGomaMediaService mRecorderService = null;
	private ServiceConnection mRecorderServiceConnection = null;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		/** No title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is looked up by name at runtime, and 0 means no resource with that name
		// exists.
		int resourceId = getResources().getIdentifier("activity_screenshare", "layout", getPackageName());
    	if(resourceId <= 0)
			return;
    	setContentView(resourceId);
    	
		super.onCreate(savedInstanceState);
	}

	/**
	 * onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		/** Service Connection */
		mRecorderServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mRecorderService = IGGomaMediaService.Stub.asInterface(service);
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				mRecorderService = null;
			}
		};

		/** service bind */
		Intent i = new Intent(this, GGomaMediaService.class);
		LogUtils.n(TAG, "\n########### startService " + getLocalClassName() + " ###########\n");
		// Started as well as bound, so by Android's rules the service keeps running after the
		// unbind in onStop.
		startService(i);

		/** bind */
		if (mRecorderServiceConnection != null) {
			LogUtils.n(TAG, "\n########### bindService " + getLocalClassName() + " ###########\n");
			bindService(i, mRecorderServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Captured because inside the anonymous listener, this refers to the listener and not to
		// the activity.
		Activity act = this;
		
		/** Youtube Live List */
		SGRGoogle.getInstance().youtubeListStreamList(this, new YouTubeLiveList.IYoutubeAsynLiveList() {
			@Override
			public void onLiveStreamList(List<LiveBroadcast> list) {
				// Any non-null list, even an empty one, counts as available.
				boolean avaliable = false;
				if(list != null) {
					avaliable = true;
				}
				try {
					// The catch also absorbs the case where the service has not connected yet,
					// along with binder failures; the activity finishes either way.
					mRecorderService.checkLiveAvailableResult(1, avaliable);
				} catch(Exception e) {
					LogUtils.v(TAG, e.toString());
				}
				
				finish();
			}
			
			@Override
			public void onError(String error) {
				// With a null or empty error the activity stays open and nothing is reported to
				// the service.
				if(error != null && !error.isEmpty()) {
					UIUtils.showToast(act, R.string.msg_error_live_setting, Toast.LENGTH_LONG);
					finish();
				}
			}
		});
	}

	/**
	 * onStop
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (mRecorderServiceConnection != null) {
			LogUtils.n("GGOMA", "\n########### unbindService " + getLocalClassName() + " ###########\n");
			unbindService(mRecorderServiceConnection);
			// Cleared so that a later onStop does not unbind a connection that is already
			// released.
			mRecorderServiceConnection = null;
		}
		
	}
	
	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // A granted authorization asks for the list again in a fresh activity; a refused one tells
        // the service live is not available. Any other result finishes.
        switch(requestCode) {
	        case 1003: {
	            // authorization request
	            if (resultCode == Activity.RESULT_OK) {
	            	LogUtils.v(TAG, "REQUEST_AUTHORIZATION IN resultCode == Activity.RESULT_OK");
	            	super.onActivityResult(requestCode, resultCode, data);
	            	// recreate runs onStop, which unbinds, and then onStart again, which rebinds
	            	// and repeats the list request now that access is granted.
	            	recreate();
	            	return;
	            }
	            try {
	            	// A refused or cancelled consent reports that live streaming is not available.
	            	mRecorderService.checkLiveAvailableResult(1, false);
	            } catch(Exception e) {
	            	LogUtils.v(TAG, e.toString());
	            }
	            break;
	        }
        }
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every path except the granted-consent case closes the activity.
        finish();
	}
}
