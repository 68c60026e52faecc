package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Alert-box list response: one entry per connected service. The list and its entries can be
 * null.
 */
public class AlertBoxData {

    @SerializedName("result")
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {

        /**
         * "twip", "afreehp", "toon" or "sgether".
         */
        @SerializedName("type")
        private String type;

        /**
         * For "sgether" this holds "Y" or "N" rather than a URL.
         */
        @SerializedName("alert_url")
        private String alertUrl;

        @SerializedName("link_url")
        private String linkUrl;

        public String getType() {
            return type;
        }

        public String getAlertUrl() {
            return alertUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
