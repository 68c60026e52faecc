package lab.ggoma.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.AlertBoxData;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeCompleteLiveEvent;

import org.json.JSONObject;

import retrofit2.Response;

public class GGomaYouTubeHelper {

    private static final String TAG = "GGomaYouTubeHelper";

    private static final String YOUTUBE_NOT_ALLOW_TITEL_PATTERN_1 = "([<>\\(\\)&~#\\|@\\u20AC-\\u20CF\\u00A9\\u2122\\u00AE\"]+)";
    private static final String YOUTUBE_NOT_ALLOW_TITEL_PATTERN_2 = "([\\u0000-\\u001F\\u007F\\u0080-\\u009F\\u2400-\\u243F\\u061C\\u200E\\u2000\\u202A-\\u202E\\uFFF9\\uFFFA\\uFFFB\\u2000-\\u200F\\u2028\\u2029]+)";

    public static int getYouTubeErrorType(String message) {
        // 제목이 비어 있거나 유효한 제목이 아닙니다.
        if(message.contains("invalidTitle")){
            return 3207;    // 제목이 비어 있거나
        }

        // 채널에 라이브 스트림을 시작할 수 있는 권한이 없습니다.
        else if(message.contains("livePermissionBlocked")){
            return 3208;
        }
        // 채널에 라이브 스트리밍이 사용 설정되지 않았습니다.
        else if(message.contains("liveStreamingNotEnabled")){
            return 3209;
        }
        // 예약의 시작 시간이 잘못되었습니다.
        else if(message.contains("invalidScheduledStartTime")){
            return 3210;
        }
        // invalidEmbedSetting broadcastStatus.recordingStatus 리소스로부터 값을 설정할 수 없습니다.
        else if(message.contains("invalidEmbedSetting")){
            return 3211;
        }
        // 스트리밍 권한 부족
        else if(message.contains("insufficientLivePermissions")){
            return 3212;
        }
        else{
            // default : 3200
            return 3200;
        }
    }

    // 저장된 YouTube 채널의 라이브 이벤트를 종료하고, 성공하면 저장된 채널 ID를 비움
    public static void checkYoutubeLiveCompleteException(Context context){
        String KEY_YOUTUBE_CHANNEL_ID = "tv.streamon.preference.KEY_YOUTUBE_CHANNEL_ID";
        String youtubeChID = "";

        try {
            youtubeChID = TrayPreferenceUtils.getString(context, KEY_YOUTUBE_CHANNEL_ID);
        }catch (Exception ex){
        }

        if(youtubeChID == null || youtubeChID.isEmpty()){
            return;
        }

        SGRGoogle.getInstance().youtubeCompleteLiveEvent(context, youtubeChID
                , new YouTubeCompleteLiveEvent.IYoutubeAsyncCompleteLiveEvent() {
            @Override
            public void onSuccessCompleteLiveEvent(String result) {
                if(result != null && result.equals("success")){
                    LogUtils.v(TAG, "onSuccessCompleteLiveEvent result : " + result);
                    try {
                        TrayPreferenceUtils.setString(context, KEY_YOUTUBE_CHANNEL_ID, "");
                    }catch (Exception ex){
                    }
                }
            }
        });

    }

    public static void checkYoutubeLiveStreamingEnable(Context context){
        GGomaMediaServiceUtil.lanuchYoutubeAccountRecoverable(context);
    }

    public static String adjustTitleforYoutube(Context context, String rawTitle){
        String live = context.getString(R.string.prefix_youtube_live) + " ";
        String title = live + rawTitle;   //   "Youtube Live ~~~~~"

        // PEM 적용된 유저는 접두어 없이 제목 사용
        String KEY_USER_NO = "tv.streamon.preference.KEY_USER_NO";
        String KEY_PEM = "tv.streamon.preference.KEY_PEM";
        String strUserNo = TrayPreferenceUtils.getString(context, KEY_USER_NO);
        String keyPem = KEY_PEM + strUserNo;
        boolean hasPem = TrayPreferenceUtils.getBoolean(context, keyPem, false);
        if(hasPem){
            title = rawTitle;
        }

        // 48자로 텍스트 잘라서 보냄
        String cutOff = "";
        if(title.length() > 48){
            cutOff = title.substring(0,48);
        }else{
            cutOff = title;
        }

        // Youtube title check
        Pattern p = Pattern.compile(YOUTUBE_NOT_ALLOW_TITEL_PATTERN_1);
        Matcher matcher = p.matcher(cutOff);
        String adjusted = matcher.replaceAll("");

        p = Pattern.compile(YOUTUBE_NOT_ALLOW_TITEL_PATTERN_2);
        matcher = p.matcher(adjusted);
        adjusted = matcher.replaceAll("");
        adjusted = adjusted.replaceAll("\\n", "");

        // YOUTUBE EXCEPTION 【】, COMMA
        adjusted = adjusted.replaceAll("【", "");
        adjusted = adjusted.replaceAll("】", "");
        adjusted = adjusted.replaceAll(",", "");

        return adjusted;
    }

    public static String getYouTubeDescription(Context context, String desc) {
        String KEY_USER_NO = "tv.streamon.preference.KEY_USER_NO";
        String strUserNo = TrayPreferenceUtils.getString(context, KEY_USER_NO);
        String toonationUrl = String.format(context.getString(R.string.donation_user_url), strUserNo);

        StringBuilder description = new StringBuilder();
        description.append(context.getString(R.string.msg_description_youtube_live));

        // old desc + new desc
        if(null != desc && !desc.isEmpty()){
            description.append("SGETHER STUDIO : ");
            description.append("\n");
            description.append(desc);
        } else{
            description.append("\n");
            String slogan = "SGETHER STUDIO\nhttps://link.example/studio"; //studio shortUrl
            description.append(slogan);
        }

        // 후원 알림 링크를 설명에 추가
        HashMap<String, Object> params = APIClient.getCommonRequest(context);
        params.put("user_no", strUserNo);
        try {
            APIController apiController = APIClient.getClient().create(APIController.class);
            Response<AlertBoxData> response = apiController.getAlertBoxUrl(params).execute();
            if (response.isSuccessful() && response.body() != null) {
                List<AlertBoxData.Result> alertList = response.body().getResult();
                if (alertList != null) {
                    for(int i = 0; i < alertList.size(); i++){
                        AlertBoxData.Result alertObj = alertList.get(i);
                        if(alertObj != null && !TextUtils.isEmpty(alertObj.getLinkUrl())){
                            switch (alertObj.getType()) {
                                case "toon":
                                    description.append("\nToonation : " + alertObj.getLinkUrl());
                                    TrayPreferenceUtils.setString(context, "KEY_TOONATION_ALERT_URL" + strUserNo, alertObj.getAlertUrl());
                                    break;
                                case "twip":
                                    description.append("\n\nTwip : " + alertObj.getLinkUrl());
                                    TrayPreferenceUtils.setString(context, "KEY_TWIP_ALERT_URL" + strUserNo, alertObj.getAlertUrl());
                                    break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return description.toString();
    }

    public static String getYouTubeChID(VideoData videoData){
        String youTubeChID = "";
        try{
            String streamCastType = videoData.getResult().getLiveType();
            if(streamCastType == null || streamCastType.isEmpty()){
                return youTubeChID;
            }
            if(streamCastType.equalsIgnoreCase("all")){
                streamCastType = "youtube";
            }
            if(!streamCastType.equalsIgnoreCase("youtube")){
                return youTubeChID;
            }

            youTubeChID = videoData.getResult().getVideoYtChannelId();
            if(youTubeChID == null || youTubeChID.isEmpty()){
                String videoYtExtraInfo = videoData.getResult().getVideoYtExtraInfo();
                JSONObject jsonObject = new JSONObject(videoYtExtraInfo);
                youTubeChID = jsonObject.getString("ytch_id");
            }

        }catch (Exception ex){
            LogUtils.n("GGOMA", ex.toString());
        }
        return youTubeChID;
    }

    public static String getGoogleJsonResponsReason(GoogleJsonResponseException e){
        if(e == null){
            return "youtube_error";
        }

        if(e.toString().contains("500 Internal Server Error")){
            return "500 Internal Server Error";
        }

        if(e.getDetails() == null ||
           e.getDetails().getErrors() == null ||
                e.getDetails().getErrors().size() <= 0){
            return "youtube_error";
        }

        return e.getDetails().getErrors().get(0).getReason();
    }

    public static boolean isIgnoreYouTubeChatError(String errorMessage){
        if(TextUtils.isEmpty(errorMessage)){
            return true;
        }
        // Ignore Network Error
        if(errorMessage.contains("Network is unreachable")){
            return true;
        }
        if(errorMessage.contains("Unable to resolve host")){
            return true;
        }
        if(errorMessage.contains("Software caused connection abort")){
            return true;
        }
        if(errorMessage.contains("Connection timed out")){
            return true;
        }
        if(errorMessage.contains("connect timed out")){
            return true;
        }
        if(errorMessage.contains("Read timed out")){
            return true;
        }

        // not ignore error
        return false;
    }

}
