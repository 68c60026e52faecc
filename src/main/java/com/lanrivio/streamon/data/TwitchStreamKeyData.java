package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Twitch stream key response. Readers treat a null key and the text "null" alike as no key.
 */
public class TwitchStreamKeyData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("key")
        private String key;

        public String getKey() {
            return key;
        }
    }
}
