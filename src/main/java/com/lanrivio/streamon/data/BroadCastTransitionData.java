package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Broadcast transition response. The reader calls equalsIgnoreCase on the status, so a result
 * without "status" throws there.
 */
public class BroadCastTransitionData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * "start" or "stop".
         */
        @SerializedName("status")
        private String status;

        @SerializedName("chat_host")
        private String chat_host;

        /**
         * Port as text.
         */
        @SerializedName("chat_port")
        private String chat_port;

        @SerializedName("broad_key")
        private String broad_key;

        public String getStatus() {
            return status;
        }

        public String getChat_host() {
            return chat_host;
        }

        public String getChat_port() {
            return chat_port;
        }

        public String getBroad_key() {
            return broad_key;
        }
    }
}
