package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in response. The getters keep the server's snake_case names where the key has an
 * underscore. Every getter can return null.
 */
public class SignInData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * User number. A numeric JSON value is read into this String as its text.
         */
        @SerializedName("no")
        private String no;

        @SerializedName("id")
        private String id;

        /**
         * Session key sent with later requests.
         */
        @SerializedName("key")
        private String key;

        @SerializedName("nickname")
        private String nickname;

        @SerializedName("profile_image_url")
        private String profile_image_url;

        @SerializedName("email")
        private String email;

        /**
         * Account type, "google" or "twitch".
         */
        @SerializedName("service")
        private String service;

        @SerializedName("level")
        private String level;

        /**
         * "Y" marks an admin account.
         */
        @SerializedName("admin")
        private String admin;

        /**
         * When not empty, the agreement page at this URL is shown before the login completes.
         */
        @SerializedName("next_step_url")
        private String next_step_url;

        public String getNo() {
            return no;
        }

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfile_image_url() {
            return profile_image_url;
        }

        public String getEmail() {
            return email;
        }

        public String getService() {
            return service;
        }

        public String getLevel() {
            return level;
        }

        public String getAdmin() {
            return admin;
        }

        public String getNext_step_url() {
            return next_step_url;
        }
    }
}
