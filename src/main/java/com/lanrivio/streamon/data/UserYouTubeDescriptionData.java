package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * The user's saved YouTube description.
 */
public class UserYouTubeDescriptionData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("description")
        private String description;

        public String getDescription() {
            return description;
        }
    }
}
