/*
 * Host for the settings screens. On first creation it installs SettingFragment in the container,
 * then may stack a Twitch stream-key fragment or a YouTube detail fragment on top, depending on
 * the launching intent's action. For non-Google accounts, the YouTube path first links an extra
 * Google account through SGRGoogle. This activity acts as the auth listener, and
 * setAuthenticationSuccess stores the linked Google ID and opens the detail fragment.
 * onActivityResult passes account-picker and authorization results on to SGRGoogle. The toolbar Up
 * button returns to MainActivity, and the back key does nothing.
 */
package com.lanrivio.streamon.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.fragment.SettingFragment;
import com.lanrivio.streamon.fragment.SettingYoutubeDetailFragment;
import com.lanrivio.streamon.fragment.TwitchKeyFragment;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.auth.AuthGoogle;

public class SettingActivity extends BaseActivity implements AuthGoogle.AuthGoogleListener {
  private final static String TAG = "GGOMA_TAG_" + SettingActivity.class.getName();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Runs only on a fresh start, so the intent's action is handled once and no fragments are
    // added on top of restored ones.
    if (savedInstanceState == null) {
      Bundle bundle = new Bundle();
      bundle.putString("tv.sgetherstudio.fragmentKEY_VALUE_TITLE", mAct.getString(R.string.menu_setting));
      SettingFragment settingFragment = SettingFragment.newInstance(bundle);
      // Allows the commit even after state has been saved, at the cost that the transaction may be
      // lost on restore.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, settingFragment).commitAllowingStateLoss();
      settingIntent(getIntent());
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      Intent i = new Intent(this, MainActivity.class);
      // CLEAR_TOP removes the activities above an existing MainActivity instead of stacking
      // another copy.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  private void settingIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      // An intent with no action, such as the plain launch from MainActivity, shows only the base
      // settings fragment.
      if (!TextUtils.isEmpty(action)) {

        switch (action) {
          case "tv.streetgamer.intent.action.ACTION_START_TWITCH_SETTING_FRAGMENT":
            startTwitchRegistFragment();
            break;
          case "tv.streetgamer.intent.action.ACTION_START_YOUTUBE_DETAIL_SETTING_FRAGMENT":
            // ID/Password 가입자의 경우, 추가 구글계정과 연동한다
            String loginAccount = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE");
            String youtubeAccount = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT");
            // Example: for a non-Google account with an empty stored YouTube account, Google
            // authorization starts and this activity is registered as the listener. The fragment
            // is then opened later by setAuthenticationSuccess and not below, because the check
            // below needs a non-empty YouTube account.
            if (loginAccount != null) {
              // 구글계정으로 가입한 경우는 생략한다
              if (!loginAccount.equals("google")) {
                // 기존에 연동한 계정이 없는 경우, 연동한다
                if (youtubeAccount.isEmpty()) {
                  SGRGoogle.getInstance().authGoogleAccount(mAct, DeviceUtils.getAndroidId(mAct, true));
                  SGRGoogle.getInstance().setAuthGoogleListener(this);
                }
              }
            }
            // 이미 로그인된 상태이면서, 구글 계정에 대한 로그인 인증도 완료한 유저라면
            if (Utils.isLogin(mAct)) {
              // A Google login opens the detail fragment directly. A non-Google login opens it
              // here only if a YouTube account was linked earlier.
              if ((loginAccount.equals("google") || !youtubeAccount.isEmpty())) {
                startYoutubeDetailSettingFragment();
              }
            }
            break;
        }
      }
    }
  }

  /**
   * 유튜브 세부 환경설정
   */
  public void startYoutubeDetailSettingFragment() {
    // Does nothing unless Utils.login returns true.
    if (!Utils.login(mAct)) {
      return;
    }
    SettingYoutubeDetailFragment settingYoutubeDetailFragment = new SettingYoutubeDetailFragment();
    // Uses getFragmentManager, while onCreate and startTwitchRegistFragment use
    // getSupportFragmentManager; the two managers keep separate back stacks. The fragment is added
    // over the settings fragment, not in place of it.
    getFragmentManager().beginTransaction()
        .add(R.id.container, settingYoutubeDetailFragment, settingYoutubeDetailFragment.getClass().getName())
        .addToBackStack(settingYoutubeDetailFragment.getClass().getName()).commitAllowingStateLoss();
  }

  /**
   *  트위치 스트리밍키 설정
   */
  public void startTwitchRegistFragment() {
    if (!Utils.login(mAct)) {
      return;
    }

    Bundle bundle = new Bundle();
    // The title goes under the same bundle key that SettingFragment receives in onCreate.
    bundle.putString("tv.sgetherstudio.fragmentKEY_VALUE_TITLE", getResources().getString(R.string.regist_twitch_stream_key));
    TwitchKeyFragment twitchKeyFragment = TwitchKeyFragment.newInstance(bundle);
    getSupportFragmentManager().beginTransaction()
        .add(R.id.container, twitchKeyFragment, twitchKeyFragment.getClass().getName())
        .addToBackStack(twitchKeyFragment.getClass().getName()).commitAllowingStateLoss();
  }


  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // For request code 1000, RESULT_OK reads the account-name extra and signs in with it, and
    // RESULT_CANCELED is passed to handleAuthorizeResult. Any other result code falls through to
    // super.
    if (requestCode == 1000) {
      if (resultCode == Activity.RESULT_OK) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        SGRGoogle.getInstance().signin(this, accountName);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        SGRGoogle.getInstance().handleAuthorizeResult(resultCode, data);
      }
    } else if ((requestCode == 1001 ||
        requestCode == 1002) &&
        resultCode == Activity.RESULT_OK) {
      // Codes 1001 and 1002 go to SGRGoogle only with RESULT_OK and return without calling super.
      // Every other combination reaches super.
      SGRGoogle.getInstance().handleAuthorizeResult(resultCode, data);
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The back key is consumed with no action, so the toolbar Up button, which goes to MainActivity,
   * is the way out.
   */
  @Override
  public void onBackPressed() {

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating anything, so the options menu has no items.
    return true;
  }

  @Override
  public void setAuthenticationSuccess(final String oauthToken, final String googleID, final String deviceID) {
    // Both the token and the Google ID must be non-null. The device id is not used.
    if (oauthToken != null && googleID != null) {
      String loginAccount = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE");
      // Only a non-Google login stores the Google ID as the linked YouTube account and opens the
      // detail fragment. A Google login leaves both unchanged.
      if (!loginAccount.equals("google")) {
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", googleID);
        startYoutubeDetailSettingFragment();
      }
    }
  }

  @Override
  public void setAuthenticationFailed(final String message) {
    // A failure is only logged: nothing is stored and no fragment opens.
    LogUtils.n(TAG, "setAuthenticationFailed : " + message);
  }
}
