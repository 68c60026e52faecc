// Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK 19.x, not served here).
// No reward is ever given, so nothing creates one.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
