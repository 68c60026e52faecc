package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Intro response. The payload sits under "result"; any key missing from the JSON leaves its
 * field null.
 */
public class IntroData {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * Broadcast time limit in seconds, kept as text; the reader parses it.
         */
        @SerializedName("time_limit")
        private String timeLimit;

        @SerializedName("version")
        private VersionData version;

        public String getTimeLimit() {
            return timeLimit;
        }

        public VersionData getVersion() {
            return version;
        }
    }

    /**
     * Update info. minVersion and code are numbers sent as text; the reader calls parseInt on
     * them, so a missing value throws there.
     */
    public static class VersionData {

        @SerializedName("min_version")
        private String minVersion;

        @SerializedName("code")
        private String code;

        @SerializedName("name")
        private String name;

        @SerializedName("url")
        private String url;

        public String getMinVersion() {
            return minVersion;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
