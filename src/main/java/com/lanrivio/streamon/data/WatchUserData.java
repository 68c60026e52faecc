package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Viewer counts of the running live, per platform. Both counts are text; a numeric JSON value is
 * read as its text.
 */
public class WatchUserData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("youtube_user")
        private String youtubeUser;

        @SerializedName("twitch_user")
        private String twitchUser;

        public String getYoutubeUser() {
            return youtubeUser;
        }

        public String getTwitchUser() {
            return twitchUser;
        }
    }
}
