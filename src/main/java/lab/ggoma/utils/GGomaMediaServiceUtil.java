/*
 * Static helpers for a media streaming service. They launch activities with task flags, build a
 * default GGomaConfig and change its video size, bit rate and orientation, center-crop bitmaps,
 * read the active network type, and build the service's ongoing and record-complete notifications.
 * A config from createDefaultGGomaConfig is changed in place by qualityCheckVideoSize and
 * swapCheckVideoView, which share its GGomaVideoConfig. qualityCheckVideoSize overwrites width and
 * height, so a swap done before it is lost. The NOTIFICATION_ID constants give the two
 * notifications separate ids.
 */
package lab.ggoma.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.FileUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;

import lab.ggoma.config.GGomaAudioConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.config.GGomaVideoConfig;
import lab.ggoma.core.GGomaScreenShareActivity;
import lab.ggoma.external.youtube.YouTubeRecoverableActivity;

public class GGomaMediaServiceUtil {

    private static final String TAG = "GGOMA_TAG";

    /**
     * Distinct ids keep the foreground-service notification and the record-complete notification
     * from replacing each other when both are posted.
     */
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 1001;
        int RECORD_COMPLETE = 1002;
    }

    /**
     * Starts another installed app through its launcher intent. Does nothing when packageName is
     * null or the package has no launcher activity.
     */
    public static void startActivity(Context context, String packageName){
        if (packageName == null)
            return;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // The launcher intent is copied, and setFlags then replaces any flags it carried with
            // FLAG_ACTIVITY_NEW_TASK, which is needed when context is not an Activity.
            Intent intent = new Intent(launchIntent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity avoids ActivityNotFoundException if nothing can handle the intent at
            // launch time.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Blocks the calling thread for ms milliseconds. An interruption or a negative argument ends
     * the call silently, so callers cannot tell whether the full delay passed.
     */
    public static void sleep(long ms){
        try {
            Thread.sleep(ms);
        }catch (Exception ex){
            // ignore
        }
    }

    /**
     * NEW_TASK plus CLEAR_TASK opens the screen-share activity as the only activity in its task,
     * finishing any already there. The two boolean extras are passed for that activity to read.
     */
    public static void lanuchShareScreenShareActivity(Context context){
        Intent it = new Intent(context, GGomaScreenShareActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | //
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        it.putExtra("selectGameSendBroadCast", false);
        it.putExtra("screenShareSuccessBroadCast", true);
        context.startActivity(it);
    }

    /**
     * Opens the recovery activity the same way, in a cleared task and with no extras.
     */
    public static void lanuchYoutubeAccountRecoverable(Context context){
        Intent it = new Intent(context, YouTubeRecoverableActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | //
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(it);
    }

    /**
     * Returns fixed defaults: 640x360 video at 30 fps, key interval 1 and 1.5 Mbps, plus mono 44.1
     * kHz audio at 96 kbps with a max input size of 10584.
     */
    public static GGomaConfig createDefaultGGomaConfig(Context context, String broadcastType){
        int defaultVideoFps = 30;
        int defaultVideoKeyInterval = 1;
        int defaultBitRate = 1500 * 1000;
        int defaultVideoWidth = 640;
        int defaultVideoHeight = 360;

        int defaultAudioChannelCount = 1;
        int defaultSampleRate = 44100;
        int defaultAudioBitRate = 96 * 1000;

        int videoFps = defaultVideoFps;
        int videoKeyInterval = defaultVideoKeyInterval;
        int videoBitRate = defaultBitRate;
        int videoWidth = defaultVideoWidth;
        int videoHeight = defaultVideoHeight;

        int audioChannelCount = defaultAudioChannelCount;
        int audioSampleRate = defaultSampleRate;
        int audioBitRate = defaultAudioBitRate;
        int audioMaxInputSize = 10584;

        // Height is passed before width in this constructor call.
        GGomaVideoConfig videoConfig = new GGomaVideoConfig(videoHeight, videoWidth, videoFps, videoKeyInterval, videoBitRate);
        GGomaAudioConfig audioConfig = new GGomaAudioConfig(audioChannelCount, audioSampleRate, audioMaxInputSize, audioBitRate);

        return new GGomaConfig(true, videoConfig, audioConfig);
    }

    /**
     * Makes the video shape match the vertical-mode preference, which defaults to false. In
     * vertical mode a wider-than-tall size is swapped; otherwise a taller-than-wide size is
     * swapped. Square sizes and sizes that already match are left as they are.
     */
    public static void swapCheckVideoView(Context context, GGomaConfig config, int screenShareOrientation){
        GGomaVideoConfig videoConfig = config.getVideoConfig();

        boolean vertical = TrayPreferenceUtils.getBoolean(context, "tv.streamon.preference.KEY_VERTICAL_MODE", false);
        if (vertical){
            if (videoConfig.mWidth > videoConfig.mHeight){
                videoConfig.swapVideoWidthHeight();
            }
        }else{
            if (videoConfig.mWidth < videoConfig.mHeight){
                videoConfig.swapVideoWidthHeight();
            }
        }
    }

    /**
     * Overwrites video size and bit rate from config.mQualityFormat. That field must be non-null,
     * because switching on a null String throws NullPointerException. Unknown labels use the 360p
     * size but 2 Mbps, more than the 1.2 Mbps set for "360p".
     */
    public static void qualityCheckVideoSize(GGomaConfig config){
        int bitRate;
        int width;
        int height;

        switch (config.mQualityFormat){
            case "720p": { // (16:9)
                height = 720;
                width = 1280;
                bitRate = 2500 * 1000;
                break;
            }
            case "1080p": { // (16:9)
                height = 1080;
                width = 1920;
                bitRate = 4000 * 1000;
                break;
            }
            case "480p": { // (16:9)
                height = 480;
                width = 854;
                bitRate = 1800 * 1000;
                break;
            }
            case "360p": {
                height = 360;
                width = 640;
                bitRate = 1200 * 1000;
                break;
            }
            default: {
                height = 360;
                width = 640;
                bitRate = 2000 * 1000;
                break;
            }
        }

        // Arguments go height first, then width, matching the values set in each case.
        config.getVideoConfig().setVideoWidthHeight(height, width);
        config.getVideoConfig().mBitRate = bitRate;

        // 720P 제한 : Twitch, Youtube 동시 방송 시 비트레이트 제한
        if (config.mQualityFormat.equals("720p")){
            // Example: "720p" with both YouTube and Twitch casting enabled ends at 2,200,000 bps
            // instead of 2,500,000. With only one of them, 2.5 Mbps is kept.
            if (config.mEnableYouTubeCast && config.mEnableTwitchCast){
                config.getVideoConfig().mBitRate = 2200 * 1000;
            }
        }
    }

    /**
     *  1.   portrait + 0일 때
     *  2.   portrait + 1일 때
     *  3.   landscape + 0일 때
     *  4.   landscape + 1일 때
     */
    public static boolean isCurrentOrientationLandscape(Context context, int screenShareOrientation){
        // portrait = 1,landscape = 2
        //      [Display]
        // Surface.ROTATION_0       default
        // Surface.ROTATION_90      left
        // Surface.ROTATION_180     reverse
        // Surface.ROTATION_270     right

        int currentOrientation  = context.getResources().getConfiguration().orientation;

        // The branches give true only when the resource configuration is landscape and
        // screenShareOrientation is ROTATION_0, 90, 180 or 270. Portrait, an undefined
        // configuration or any other rotation value returns false. Example: landscape with
        // ROTATION_270 reaches the third branch and returns true.
        if ( (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                && (screenShareOrientation == Surface.ROTATION_0
                || screenShareOrientation == Surface.ROTATION_90) ){
            return true;
        }else if ( (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                && (screenShareOrientation == Surface.ROTATION_0
                || screenShareOrientation == Surface.ROTATION_90) ) {
            return false;
        }else if ( (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                && (screenShareOrientation == Surface.ROTATION_180
                || screenShareOrientation == Surface.ROTATION_270) ) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Center-crops original to exactly targetWidth x targetHeight. It scales by the larger of the
     * two axis ratios so the image covers the target, then trims the overflow equally from both
     * ends of the longer axis. Returns null if anything throws, such as a null original.
     */
    public static Bitmap scaleCropToFit(Bitmap original, int targetWidth, int targetHeight) {
        Bitmap background = null;
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            //  가로 height 고정인 상태에서 가로/세로를 조정함
            float ratio = targetWidth / (float) width;
            float ratio2 = targetHeight / (float) height;

            float scaleWidth = 0;
            float scaleHeight = 0;
            // 가로 부분이 더 큰 상태. 세로를 손해봄
            int xTranslation = 0;
            int yTranslation = 0;
            if (ratio>ratio2) {
                // Width fits exactly and the scaled height is larger than the target, so half the
                // excess is skipped at the top.
                scaleWidth = targetWidth;
                scaleHeight = height * ratio;
                // 비율은 가로에 맞춰야 빈공간 안생김
                yTranslation = (int)((scaleHeight - targetHeight)/2.0f);

            }else{
                // Example: 1920x1080 into 640x640 gives ratio 0.333 and ratio2 0.593. This branch
                // scales to 1137x640 and crops from x = 248, dropping 248 px on the left and 249
                // on the right.
                scaleWidth = width * ratio2;
                scaleHeight = targetHeight;
                xTranslation = (int)((scaleWidth - targetWidth)/2.0f);
            }
            background = Bitmap.createScaledBitmap(original, (int)scaleWidth, (int)scaleHeight, true);
            // createBitmap throws IllegalArgumentException if the crop box falls outside the
            // scaled bitmap, and the catch turns that into null.
            background = Bitmap.createBitmap(background, xTranslation, yTranslation, targetWidth, targetHeight);
        }catch (Exception ex){
            LogUtils.d(TAG, ex.toString());
            background = null;
        }
        return background;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or 0 when there is no
     * active network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if(activeNetwork == null)
            return 0;

        return activeNetwork.getType();
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI.
     */
    public static boolean isNetworkWIFIMode(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork == null)
            return false;

        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Builds the ongoing service notification. On Android O and later it first creates its
     * channel; repeat calls are fine because creating an existing channel id does not add a second
     * channel.
     */
    public static Notification getServiceNotification(Context context){
        final String CHANNEL_ID_DEFAULT = "com.lanrivio.streamon";
        final String CHANNEL_NAME_DEFAULT = "GGomaMediaService";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_DEFAULT,
                    CHANNEL_NAME_DEFAULT,
                    NotificationManager.IMPORTANCE_NONE);

            // Configure the notification channel.
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // go to sgstudio
        Intent goToSgstudioIntent = new Intent("tv.streetgamer.intent.action.GO_TO_STGAMER");
        // Both PendingIntents use request code 0 but stay separate because their actions differ.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same action, and an explicit
        // mutability flag is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, goToSgstudioIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // finish action
        Intent intent = new Intent("tv.streetgamer.intent.action.ACTION_HIDE_AOT_MENU_BUTTON");
        final PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b;
        // From O onward a notification needs a valid channel id to be shown, so only older
        // versions use the channel-less constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new NotificationCompat.Builder(context, CHANNEL_ID_DEFAULT);
        }else{
            b = new NotificationCompat.Builder(context);
        }

        // Ongoing with auto-cancel off keeps the notification in place on swipe or tap. Tapping
        // the body sends the first broadcast, and the finish action sends the second.
        b.setContentTitle(context.getString(R.string.title_service_name_record))
                .setTicker(context.getString(io.quamedor.fabloading.R.string.app_name))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSmallIcon(Utils.getNotiSamllIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setWhen(0);
        b.addAction(R.drawable.btn_aot_close, context.getString(R.string.finish), pendingIntent2);

        return b.build();
    }


    /**
     * Posts a notification that opens the recording as video/mp4. A non-null uri is used first;
     * otherwise fullpath is parsed into a Uri. A big-picture thumbnail appears only when uri is
     * non-null and FileUtils returns a bitmap.
     */
    public static void showRecordCompleteNotification(Context context, String fullpath, Uri uri){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setDataAndType(uri != null ? uri : Uri.parse(fullpath), "video/mp4");
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap thumnail = null;
        if(uri != null) {
            thumnail = FileUtils.getThumbnail(context, uri);
        }

        NotificationCompat.BigPictureStyle style = null;
        if(thumnail != null) {
            style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(thumnail);
            style.setSummaryText(context.getString(R.string.msg_record_last_video_play));
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "default_push_id";

        NotificationCompat.Builder notiBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = context.getString(R.string.confirm);
            NotificationChannel notificationChannel;
            // IMPORTANCE_HIGH lets the notification appear as heads-up on O and later. The channel
            // name reuses the confirm label string.
            notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notiBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            notiBuilder = new NotificationCompat.Builder(context);
        }

        notiBuilder.setContentTitle(context.getString(R.string.msg_record_complete_title))
                .setContentText(context.getString(R.string.msg_record_last_video_play))
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setTicker(context.getResources().getString(R.string.msg_record_complete_title))
                .setWhen(0);
        if(style != null)
            notiBuilder.setStyle(style);

        Notification noti = notiBuilder.build();
        // Vibration and PRIORITY_MAX are set on the built object. They matter below O; from O the
        // channel importance governs instead.
        noti.defaults |= Notification.DEFAULT_VIBRATE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            noti.priority = Notification.PRIORITY_MAX;
        }

        // Posting under the fixed RECORD_COMPLETE id replaces the previous record-complete
        // notification instead of stacking a new one.
        notificationManager.notify(NOTIFICATION_ID.RECORD_COMPLETE, noti);
    }
}
