// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK 19.x, not served here). No ad ever
// loads: the rewarded video ad reports onRewardedVideoAdFailedToLoad(3) (ERROR_CODE_NO_FILL) on the main
// thread after loadAd, and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static final int ERROR_CODE_NO_FILL = 3;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new NoFillRewardedVideoAd();
    }

    private static final class NoFillRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener mListener;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            // Read when the message runs, so a listener removed by destroy() is not called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mListener != null) {
                    mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }

        @Override
        public void show() {
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void destroy(Context context) {
            mListener = null;
        }
    }
}
