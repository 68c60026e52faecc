package com.lanrivio.streamon.data;

import com.google.android.gms.ads.AdRequest;

/**
 * Shared constants.
 */
public class ConstantData {

    /**
     * One default ad request, reused for the banner and the rewarded ad.
     */
    public static final AdRequest AD_REQUEST = new AdRequest.Builder().build();

    public static class GGOMA {

        /**
         * OAuth scopes for the Google account credential; the same four that
         * AuthGoogle.SGR_REQUST_SCOPE names.
         */
        public static final String[] YOUTUBE_SCOPES = {
                "https://www.googleapis.com/auth/userinfo.email",
                "https://www.googleapis.com/auth/youtube",
                "https://www.googleapis.com/auth/youtube.upload",
                "https://www.googleapis.com/auth/youtube.force-ssl"
        };
    }
}
