/*
 * Loads a rewarded video ad and shows it as soon as it arrives, then reports whether the user
 * earned the reward. onCreate registers this activity as the ad listener and starts the load. The
 * loaded callback calls show, and either closing the ad or a load failure finishes the activity.
 * onDestroy then broadcasts the reward flag to this app's package and releases the ad. Pause and
 * resume are forwarded to the ad object so that it follows the activity lifecycle.
 */
package com.lanrivio.streamon.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.ConstantData;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

public class ADActivity extends BaseActivity implements RewardedVideoAdListener
{
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Set false when the ad loads, and true on a reward or on a load failure. It is read once, in
     * onDestroy.
     */
    private boolean mIsReward;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", ConstantData.AD_REQUEST);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mRewardedVideoAd.resume(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The broadcast is sent from onDestroy, so it goes out however the activity ends: ad
        // closed, load failure, or the system destroying it. setPackage limits delivery to
        // receivers in this app.
        Intent sendIntent = new Intent();
        sendIntent.setAction("tv.streetgamer.intent.action.CLOSE_AD");
        sendIntent.setPackage(getPackageName());
        sendIntent.putExtra("tv.streetgamer.intent.action.CHECK_REWARDED", mIsReward);
        sendBroadcast(sendIntent);

        // The ad is destroyed only after the broadcast has captured mIsReward.
        mRewardedVideoAd.destroy(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mRewardedVideoAd.pause(this);
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        mIsReward = false;
        mRewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    @Override
    public void onRewardedVideoStarted()
    {

    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        finish();
    }

    @Override
    public void onRewarded(RewardItem rewardItem)
    {
        mIsReward = true;
        // Records the moment of the reward under this preference key.
        TrayPreferenceUtils.setLong(ADActivity.this, "tv.streamon.preference.KEY_AD_TIME", System.currentTimeMillis());
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        // A load failure sets the same flag as a reward, so the close broadcast carries true in
        // both cases.
        mIsReward = true;
        finish();
    }

    @Override
    public void onRewardedVideoCompleted()
    {

    }
}
