package com.lanrivio.streamon.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.util.LogUtils;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Class Define
 * - Class Name  : StGamerApplication:
 * - Description : MultiDexApplication -Application 시작시 필요한 처리 정의
 */

public class StGamerApplication extends MultiDexApplication {
    private static final String TAG = "GGOMA_TAG_" + StGamerApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.sIsDebug = true;   // 운영반영시 false 로 저장하고 릴리즈 할 것!

        APIClient.init(this);

        // Firebase 초기화
        FirebaseApp.initializeApp(this);

        /*
            vector 지원, 하위버전 지원기능도 활성화 (vector 특성기능)
        */
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // joda time library
        JodaTimeAndroid.init(this);

        // Glide 에서 사용할 view tag id 지정
        ViewTarget.setTagId(R.id.glide_tag);

        // Google AdMob
        MobileAds.initialize(this);
    }

    /**
     * 다중덱스 설치
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is attached before secondary dex
        // files are loaded, which happens before onCreate.
        MultiDex.install(this);
    }
}
