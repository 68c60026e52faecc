/*
 * Helpers for local recordings. They build a timestamped .mp4 path in a folder under external
 * storage, create folders and delete files without throwing, check whether the microphone can
 * start recording, and format a recording's device and YouTube details as an HTML fragment. Every
 * method is static and stands alone. createRecordFileFullName calls createDirIfNotExists so the
 * folder exists before the path is returned.
 */
package lab.ggoma.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.VersionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class GGomaRecordHelper {

    private static final String TAG = "GGOMA_TAG";

    /**
     * Returns <external storage root>/<fixed folder>/streamName_(yyyyMMdd_HHmmss).mp4.
     * Locale.ENGLISH keeps the digits ASCII on any device locale. Two calls with the same name in
     * the same second return the same path.
     */
    public static String createRecordFileFullName(String streamName){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String streamTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        String fullPath = Environment.getExternalStorageDirectory().getPath() + "/SGETHER Studio";

        createDirIfNotExists(fullPath);

        fullPath += "/"+streamName+"_"+"("+streamTime+").mp4";

        return fullPath;
    }

    /**
     * mkdirs also creates missing parent folders. Every path through this method returns true,
     * whether or not creation succeeded, and exceptions are only logged.
     */
    public static boolean createDirIfNotExists(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                LogUtils.d(TAG, "createDirIfNotExists : " + path);
                file.mkdirs();
            }
        }catch (Exception ex){
            LogUtils.d(TAG, ex.toString());
        }
        return true;
    }

    public static void deleteFile(String filePath){
        try {
            File file = new File(filePath);

            // isFile excludes directories, so only a regular file is removed. Failures are logged,
            // never thrown.
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            LogUtils.d(TAG, ex.toString());
        }
    }

    /**
     * Checks the microphone by opening a mono 44.1 kHz AudioRecord with a 44100-byte buffer. It
     * confirms the recorder starts out stopped, starts it, and confirms it reached RECORDING. Any
     * failed check or exception inside the try gives false.
     */
    public static boolean validateMicAvailability(){
        boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try{
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ){
                available = false;
            }

            recorder.startRecording();
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                recorder.stop();
                available = false;
            }

            recorder.stop();
        } catch(Exception e){
            LogUtils.d(TAG, "validateMicAvailability Exception : " + e);
            available = false;
            return available;
        }
        finally {
            // The finally block releases the native recorder on every path through the try,
            // including the early return in the catch.
            recorder.release();
            recorder = null;
        }
        return available;
    }

    /**
     * Builds an HTML fragment wrapped in small tags: content, a device-info label, then app
     * version, model and OS version joined by " | ". It then adds lang, or the custom ROM name if
     * lang is empty, the resolution when width is positive, and any non-empty YouTube extra
     * fields. An empty app version returns an empty string.
     */
    public static String getRecordContextInfo(Context context, VideoData videoData){

        StringBuilder sb = new StringBuilder();
        try {
            String content = videoData.getResult().getContent();
            String appver = videoData.getResult().getDeviceAppVersion();
            if(TextUtils.isEmpty(appver)){
                return sb.toString();
            }

            sb.append("<small>");

            int androidVer = videoData.getResult().getDeviceOsVersion();
            String customRom = VersionUtil.getVersionName(androidVer);
            String deviceModel = videoData.getResult().getDeviceModel();
            String videoYtExtraInfo = videoData.getResult().getVideoYtExtraInfo();
            String lang = videoData.getResult().getLang();

            sb.append(content);
            sb.append("<br><br>");
            sb.append(context.getResources().getString(R.string.record_device_info));
            sb.append("<br>");
            sb.append(appver);
            sb.append("   |   ");
            sb.append(deviceModel);
            sb.append("   |   ");
            sb.append(androidVer);
            // Only one of lang and customRom is appended. A null lang throws here, and the outer
            // catch returns the text built so far without the closing tag.
            if(!lang.isEmpty()){
                sb.append("   |   ");
                sb.append(lang);
            }else if(!customRom.isEmpty()){
                sb.append("   |   ");
                sb.append(customRom);
            }
            if(videoData.getResult().getVideoWidth() > 0){
                sb.append("   |   ");
                sb.append(videoData.getResult().getVideoWidth() + "x" + videoData.getResult().getVideoHeight());
            }

            // Youtube Live Info
            if(!TextUtils.isEmpty(videoYtExtraInfo)){
                // A malformed extra-info JSON is logged and skipped, so the closing tags are still
                // appended after it.
                try {
                    // relative info
                    JSONObject jobj = new JSONObject(videoYtExtraInfo);
                    if(jobj.has("ytch_timezone")) {
                        String ytcTimeZone = jobj.getString("ytch_timezone");
                        if(!ytcTimeZone.isEmpty()) {
                            sb.append("   |   ");
                            sb.append(ytcTimeZone);
                        }
                    }
                    if(jobj.has("ytch_latency")) {
                        String ytcLatency = jobj.getString("ytch_latency");
                        if(!ytcLatency.isEmpty()) {
                            sb.append("   |   ");
                            sb.append(ytcLatency);
                        }
                    }
                    if(jobj.has("ytch_nowlive")) {
                        String ytcNowlive = jobj.getString("ytch_nowlive");
                        if(!ytcNowlive.isEmpty()) {
                            sb.append("   |   ");
                            sb.append(ytcNowlive);
                        }
                    }
                    if(jobj.has("ytch_chat")) {
                        String ytcChat = jobj.getString("ytch_chat");
                        if(!ytcChat.isEmpty()) {
                            sb.append("   |   ");
                            sb.append(ytcChat);
                        }
                    }
                }catch (Exception ex){
                    LogUtils.d(TAG, ex.toString());
                }
            }
            sb.append("<br><br>");
            sb.append("</small>");
        }catch (Exception ex){
            LogUtils.d(TAG, ex.toString());
        }
        return sb.toString();
    }

}
