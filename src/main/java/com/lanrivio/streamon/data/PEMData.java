package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Paid-membership response. The getter is spelled getExpireData, but the key is "expire_date".
 */
public class PEMData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * Expiry as "yyyy-MM-dd HH:mm:ss"; the reader parses it.
         */
        @SerializedName("expire_date")
        private String expireData;

        public String getExpireData() {
            return expireData;
        }
    }
}
