/*
 * Mutes the screen cast and pauses the broadcast when the phone rings while the service is
 * running, and unmutes when the call state returns to idle. The telephoneRingFire flag links the
 * two states. Ringing sets it and idle clears it, so an unmute happens only after this listener
 * has muted. Off-hook does nothing, so the mute lasts through an answered call until idle.
 */
package lab.ggoma.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.view.ContextThemeWrapper;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.UIUtils;

public class GGomaMediaServicePhoneStateListener extends PhoneStateListener
{
    private final static String  TAG = "GGOMA_TAG";

    private GGomaMediaService mediaService = null;
    private Context mContext = null;
    /**
     * Set only when this listener muted during a ring; it keeps idle events from unmuting a cast
     * that was muted by other code.
     */
    private boolean telephoneRingFire = false;

    public GGomaMediaServicePhoneStateListener(Context context , GGomaMediaService mediaService)
    {
        super();
        this.mediaService = mediaService;
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);
        switch(state)
        {
            case TelephonyManager.CALL_STATE_IDLE :

                if(telephoneRingFire)
                {
                    telephoneRingFire = false;
                    mediaService.getScreenCast().setMute(false);
                }

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK :

                break;
            case TelephonyManager.CALL_STATE_RINGING :

                // A ring while the service is not running leaves the flag false, so the next idle
                // event changes nothing.
                if(mediaService.isRun())
                {
                    mediaService.getScreenCast().setMute(true);
                    mediaService.broadCastPauseEvent();

                    telephoneRingFire = true;
                    // The dialog uses mContext wrapped in a light dialog theme, with an empty
                    // title and the ring message taken from the service's resources.
                    UIUtils.showAlertDialogDefault( new ContextThemeWrapper(mContext, R.style.MaterialBaseTheme_Light_Dialog), "", mediaService.getString(R.string.msg_live_telephon_ring_event));
                }

                break;
        }


    }
}
