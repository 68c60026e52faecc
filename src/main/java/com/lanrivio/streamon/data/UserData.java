package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * User info response: the profile image and nickname shown on the main screen.
 */
public class UserData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("profile_image_url")
        private String profile_image_url;

        @SerializedName("nickname")
        private String nickname;

        public String getProfile_image_url() {
            return profile_image_url;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
