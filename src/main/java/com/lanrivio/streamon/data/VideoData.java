package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * A live post as the server stored it. Not final: BroadCastPostWriteData extends it, and the
 * media service passes that on as a VideoData.
 */
public class VideoData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * The only field changed on the client, when the live title is edited.
         */
        @SerializedName("title")
        private String title;

        @SerializedName("content")
        private String content;

        @SerializedName("video_device_app")
        private String deviceAppVersion;

        /**
         * SDK level. int fields take a number or numeric text, and stay 0 when the key is absent.
         */
        @SerializedName("video_device_os")
        private int deviceOsVersion;

        @SerializedName("video_device_model")
        private String deviceModel;

        /**
         * JSON text with ytch_id, ytch_timezone, ytch_latency, ytch_nowlive and ytch_chat.
         */
        @SerializedName("extra")
        private String videoYtExtraInfo;

        @SerializedName("lang")
        private String lang;

        @SerializedName("video_width")
        private int videoWidth;

        @SerializedName("video_height")
        private int videoHeight;

        /**
         * "youtube", "twitch" or "all".
         */
        @SerializedName("live_type")
        private String liveType;

        @SerializedName("video_yt_channel_id")
        private String videoYtChannelId;

        /**
         * Post number of the live, used as the chat room and watch-count key.
         */
        @SerializedName("item_no")
        private String itemNo;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public String getDeviceAppVersion() {
            return deviceAppVersion;
        }

        public int getDeviceOsVersion() {
            return deviceOsVersion;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getVideoYtExtraInfo() {
            return videoYtExtraInfo;
        }

        public String getLang() {
            return lang;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public String getLiveType() {
            return liveType;
        }

        public String getVideoYtChannelId() {
            return videoYtChannelId;
        }

        public String getItemNo() {
            return itemNo;
        }
    }
}
