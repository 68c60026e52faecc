package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Twitch ingest server list response.
 */
public class TwitchServerData {

    @SerializedName("result")
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("name")
        private String name;

        /**
         * RTMP URL with a "{stream_key}" placeholder.
         */
        @SerializedName("url")
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
