/*
 * Turns integer-coded messages posted to this handler into GGomaMediaService actions and
 * IMediaService callbacks. Depending on the code, a message does one or more of three things: it
 * calls into the media service (record start or stop, broadcast stop, keep-alive), it shows a
 * dialog through GGomaBroadCastHelper, or it forwards the code and its arguments to the listener
 * set by setMediaServiceInterface. The listener may be null. Cases 2001, 3002, 3102, 3103, 3105
 * and 3108 still do their service-side work without it. Case 2000 does nothing at all without it.
 * mRewardRokectCount is public state that is read only when code 3003 is reported.
 */
package lab.ggoma.service;

import android.os.Handler;
import android.os.Message;

import com.lanrivio.streamon.data.VideoData;

import lab.ggoma.utils.GGomaBroadCastHelper;

public class GGomaMediaServiceMessageHandler  extends Handler
{
    private final static String  TAG = "GGOMA_TAG";

    private GGomaMediaService mediaService = null;
    /**
     * Listener for all callbacks; it stays null until setMediaServiceInterface is called, so every
     * callback below checks it first.
     */
    private GGomaMediaService.IMediaService mMediaServiceInterface = null;

    /**
     * Nothing in this class changes this value; other code sets it, and it is passed along only
     * with code 3003.
     */
    public int					mRewardRokectCount = 0;

    public GGomaMediaServiceMessageHandler(GGomaMediaService mediaService)
    {
        super();
        this.mediaService = mediaService;

    }

    public void setMediaServiceInterface(GGomaMediaService.IMediaService listener)
    {
        mMediaServiceInterface = listener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Both flag cases read msg.obj here but use different defaults: 1002 treats a null obj as
        // true, and 1003 treats it as false.
        boolean bres = false;

        switch (msg.what)
        {
            case 1002:
                if(mMediaServiceInterface != null)
                {
                    // When obj is present it must be a Boolean, because the cast fails with
                    // ClassCastException on any other type.
                    if(msg.obj != null)
                        bres = (boolean)msg.obj;
                    else
                        bres = true;

                    mMediaServiceInterface.onAOTEvent(1002,bres);
                }
                break;
            case 1003:
                if(msg.obj != null)
                    bres = (boolean)msg.obj;
                else
                    bres = false;

                if(mMediaServiceInterface != null)
                {
                    mMediaServiceInterface.onAOTEvent(1003,bres);
                }
                break;
            case 2000 :
                if(mMediaServiceInterface != null)
                {
                    // Recording is started only when a listener is set. The boolean result chooses
                    // the reported code: 2000 when the start succeeds and 2002 when it fails.
                    if(mediaService.recordCoreProcessStart())
                    {
                        mMediaServiceInterface.onRecordEvent(2000);
                    }
                    else
                    {
                        mMediaServiceInterface.onRecordEvent(2002);
                    }
                }

                break;
            case 2001 :
                // The stop runs before the listener check, so recording stops even when no one is
                // notified.
                mediaService.recordCoreProcessStop();

                if(mMediaServiceInterface != null )
                {
                    mMediaServiceInterface.onRecordEvent(2001);
                }

                break;

            case 3000 :
                if(mMediaServiceInterface != null )
                {
                    mMediaServiceInterface.onBroadCastEvent(3000);
                }
                break;
            case 3001 :
                if(mMediaServiceInterface != null )
                {
                    mMediaServiceInterface.onBroadCastEvent(3001);
                }
                break;
            case 3002 :
                // The broadcast core stops first and the listener learns of it afterwards, as
                // 3002.
                mediaService.broadcastCoreProcessStop();

                if(mMediaServiceInterface != null )
                {
                    mMediaServiceInterface.onBroadCastEvent(3002);
                }
                break;
            case 3003 :
                if(mMediaServiceInterface != null )
                {
                    // custom RTMP only casts report 3004 instead
                    if(mediaService.getCurrentConfig().mIsOnlyCustomRtmpCast)
                    {
                        mMediaServiceInterface.onBroadCastEvent(3004);
                    }
                    else
                    {
                        // msg.obj is expected to be a VideoData or null. It is reported together
                        // with the current config and the reward count.
                        VideoData videoData = (VideoData) msg.obj;
                        mMediaServiceInterface.onBroadCastEvent(3003, mediaService.getCurrentConfig(), videoData, mRewardRokectCount);
                    }
                }
                break;
            case 3100 :
                if(mMediaServiceInterface != null )
                {
                    // arg1 and arg2 are forwarded unchanged; the same holds for 3101.
                    mMediaServiceInterface.onBroadCastEvent(3100,msg.arg1,msg.arg2);
                }
                break;
            case 3101 :
                if(mMediaServiceInterface != null )
                {
                    mMediaServiceInterface.onBroadCastEvent(3101,msg.arg1,msg.arg2);
                }
                break;

            case 3102 :
                // Keep-alives are sent only when the config is not custom-RTMP-only, and no
                // listener is told either way.
                if(!mediaService.getCurrentConfig().mIsOnlyCustomRtmpCast)
                {
                    mediaService.broadCastSendKeepAlive();
                }


                break;

            case 3103 :
                // The service itself is the Context used to show the orientation dialog.
                GGomaBroadCastHelper.broadCastOrientationInvaild(mediaService);
                break;

            case 3105 :
                if(mediaService.getCurrentConfig().mInitNetworkInterfaceType == 0)
                {
                    // none 일때는 호출 하지 않음.
                }
                else
                {
                    // The helper itself shows a dialog only when the network is not Wi-Fi, so on
                    // Wi-Fi this case has no visible effect.
                    GGomaBroadCastHelper.broadCastNetWorkChangedEvent(mediaService);
                }
                break;

            case 3108 :

                if(mMediaServiceInterface != null)
                {
                    // The listener gets arg1 before the stop event and the core stop run, and
                    // those two steps run even without a listener.
                    mMediaServiceInterface.onBroadCastEvent(3108,msg.arg1);
                }

                mediaService.broadCastStopEvent();
                mediaService.broadcastCoreProcessStop();

                break;

            case 3109 :
                // 3109 is forwarded only when msg.obj is non-null; a null payload is dropped
                // without notice.
                if(mMediaServiceInterface != null && msg.obj != null)
                {
                    mMediaServiceInterface.onBroadCastEvent(3109, msg.obj);
                }
                break;

            case 3110 :

                if(mMediaServiceInterface != null)
                {
                    mMediaServiceInterface.onAOTEvent(3110);
                }
                break;
        }
    }
}
