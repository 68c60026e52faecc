/*
 * Carries the settings chosen for a broadcast (title, tag, and which outputs are on: YouTube,
 * Twitch, or a custom RTMP address with its stream key) as a plain mutable bean with empty-string
 * and false defaults. The three destination flags are independent booleans, so this class allows
 * several to be true at once, or none.
 */
package com.lanrivio.streamon.data;

public class LiveSettingInfo {

    private String title                 = "";
    private String tag                   = "";
    /**
     * The custom RTMP address and stream key are held separately from isCustomRtmpLive, and no
     * setter here checks them against that flag.
     */
    private String customRtmpURL         = "";
    private String customRtmpStreamKey   = "";
    private boolean isYoutubeLive        = false;
    private boolean isTwitchLive         = false;
    private boolean isCustomRtmpLive     = false;

    public String getCustomRtmpURL() {
        return customRtmpURL;
    }

    public void setCustomRtmpURL(String customRtmpURL) {
        this.customRtmpURL = customRtmpURL;
    }

    public String getCustomRtmpStreamKey() {
        return customRtmpStreamKey;
    }

    public void setCustomRtmpStreamKey(String customRtmpStreamKey) {
        this.customRtmpStreamKey = customRtmpStreamKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isYoutubeLive() { return isYoutubeLive; }

    public void setYoutubeLive(boolean youtubeLive) { isYoutubeLive = youtubeLive; }

    public boolean isCustomRtmpLive() {
        return isCustomRtmpLive;
    }

    public void setCustomRtmpLive(boolean customRtmpLive) {
        isCustomRtmpLive = customRtmpLive;
    }

    public boolean isTwitchLive() {
        return isTwitchLive;
    }

    public void setTwitchLive(boolean twitchLive) {
        isTwitchLive = twitchLive;
    }

    /**
     * The log text covers title, tag and the YouTube and Twitch flags only.
     */
    @Override
    public String toString() {
        return "LiveSettingInfo{" +
                "title='" + title + '\'' +
                ", tag='" + tag + '\'' +
                ", isYoutubeLive=" + isYoutubeLive +
                ", isTwitchLive=" + isTwitchLive +
                '}';
    }
}
