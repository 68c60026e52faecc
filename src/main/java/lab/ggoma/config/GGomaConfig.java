/*
 * Gathers the settings for one broadcast session. These are a map of destination configs keyed by
 * string, the video and audio configs, and many public flags and strings read and written by other
 * code. getPublishURLArray turns the destinations into publish URL strings, placing keys that
 * contain "Youtube" first. mediaInfo logs the video, audio and destination configs.
 */
package lab.ggoma.config;

import com.lanrivio.streamon.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GGomaConfig {

    private static final String TAG = "GGOMA_TAG";

    // 방송 설정 정보
    private HashMap<String, GGomaBroadConfig> mBroadConfigList = new HashMap<>();

    // 비디오 설정 정보
    private GGomaVideoConfig mVideoConfig = null;

    // 오디오 설정 정보
    private GGomaAudioConfig mAudioConfig = null;

    // 방송의 앱 이름
    private String appName = "";

    private String packageName = "";

    private String recordFileFullName = "";

    public String mBroadPostNo = "";
    public String mRaidPostNo = "";
    public String mBroadTitle = "";
    public String mBroadCategory = "";
    public String mBroadChatHost = "";
    public String mBroadChatPort = "";
    public String mYouTubeChatId = "";
    public String mQualityFormat = "480p";
    public String mYouTubeLatencyProfile = "low";
    public String mYouTubeDescription = "";
    public String mBroadDesc = "";

    public int mInitNetworkInterfaceType = 0;
    public int mRaidChatUserCount = 0;

    // 오디오를 사용
    private boolean mEnableAudio = false;

    // YouTube 사용
    public boolean mIsEnableYouTube = false;
    public boolean mEnableYouTubeCast = false;
    public boolean mEnableTwitchCast = false;
    public boolean mEnableCustomRtmpCast = false;

    public boolean mIsOnlyCustomRtmpCast = false;

    public boolean mIsYouTubeUnregistered = false;
    public boolean mIsYouTubeNowStreaming = false;
    public boolean mIsYouTubeEmbeddable = false;

    public boolean mIsYouTubeChatEnable = true;
    public boolean mIsTwitchChatEnable = true;

    public GGomaConfig(boolean enable_audio, GGomaVideoConfig videoConfig, GGomaAudioConfig audioConfig) {
        mEnableAudio = enable_audio;
        mVideoConfig = videoConfig;
        mAudioConfig = audioConfig;

        mEnableYouTubeCast = false;
        mEnableTwitchCast = false;
        mIsEnableYouTube = false;

        mYouTubeChatId = "";
    }

    /**
     * An existing entry with the same key is replaced.
     */
    public void addBroadConfig(String key, GGomaBroadConfig broadingConfig) {
        mBroadConfigList.put(key, broadingConfig);
    }

    public HashMap<String, GGomaBroadConfig> getBroadConfigList() {
        return mBroadConfigList;
    }

    /**
     * Makes two passes over the map. The first takes keys containing "Youtube" (case-sensitive)
     * and the second takes all other keys. Each entry is "primary|backup" when the backup URL is
     * non-empty, otherwise the primary URL alone. For example, key "Youtube1" with A and backup B
     * yields "A|B", and a "Twitch" key with an empty backup yields just its URL.
     */
    public ArrayList<String> getPublishURLArray() {
        ArrayList<String> value = new ArrayList<String>();

        //백업 및 이중화 URL 설정
        for (String key : getBroadConfigList().keySet()) {
            if (key.contains("Youtube") == true) {
                String broadURL = getBroadConfig(key).mBroadPublishURL;
                String broadBackupURL = getBroadConfig(key).mBroadPublishBackupURL;

                // isEmpty is called on the backup URL, so every config in the map needs a non-null
                // mBroadPublishBackupURL.
                if(broadBackupURL.isEmpty() == false){
                    value.add(broadURL + "|" + (broadBackupURL != null ? broadBackupURL : ""));
                }else{
                    value.add(broadURL);
                }

            }
        }

        for (String key : getBroadConfigList().keySet()) {
            if (key.contains("Youtube") == false) {
                String broadURL = getBroadConfig(key).mBroadPublishURL;
                String broadBackupURL = getBroadConfig(key).mBroadPublishBackupURL;

                if(broadBackupURL.isEmpty() == false){
                    value.add(broadURL + "|" + (broadBackupURL != null ? broadBackupURL : ""));
                }else{
                    value.add(broadURL);
                }
            }
        }

        return value;
    }

    public GGomaBroadConfig getBroadConfig(String key) {
        return mBroadConfigList.get(key);
    }

    public GGomaBroadConfig getFirstBroadConfig() {
        // Returns the entry that the HashMap iterator yields first, which may not be the first one
        // added. It throws NoSuchElementException when the map is empty.
        return mBroadConfigList.get(mBroadConfigList.keySet().iterator().next());
    }

    public void clearBroadConfigList() {
        mBroadConfigList.clear();
    }

    public GGomaVideoConfig getVideoConfig() {
        return mVideoConfig;
    }

    public GGomaAudioConfig getAudioConfig() {
        return mAudioConfig;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setRecordFileFullName(String fileFullName) {
        recordFileFullName = fileFullName;
    }

    public String getRecordFileFullName() {
        return recordFileFullName;
    }

    public boolean getEnableAudio() {
        return mEnableAudio;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void mediaInfo() {
        // The video and audio configs must be non-null, because toString is called on them
        // directly.
        LogUtils.v(TAG, "VideoConfig : " + mVideoConfig.toString());
        LogUtils.v(TAG, "AudioConfig : " + mAudioConfig.toString());

        for (String key : mBroadConfigList.keySet()) {
            LogUtils.v(TAG, "BroadConfig : " + mBroadConfigList.get(key).toString());
        }
    }


}
