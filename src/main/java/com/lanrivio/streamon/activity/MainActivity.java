/*
 * Home screen. On creation it binds views, builds the API service, tints the first character of
 * the live title and requests the user's profile image and nickname. On every resume it refreshes
 * the PEM flag from the server and then shows or hides the banner ad to match. Button clicks start
 * recording or live streaming, or open the overlay, upgrade or settings screens, or confirm a
 * logout that clears the remote and local sessions and returns to LoginActivity. The PEM flag
 * lives in preferences under a key suffixed with the user number, written by getPEM and read by
 * loadAd.
 */
package com.lanrivio.streamon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.ConstantData;
import com.lanrivio.streamon.data.PEMData;
import com.lanrivio.streamon.data.UserData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import lab.ggoma.external.SGRGoogle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

  @BindView(R.id.activity_main_thumbnail)
  public AppCompatImageView mThumbnail;

  @BindView(R.id.activity_main_nickname)
  public TextView mNickname;

  /**
   * Glide request manager bound to this activity's lifecycle, so image loads stop along with it.
   */
  private RequestManager mGlideManager;
  /**
   * Created once in onCreate; getUserInfo, getPEM and the logout call all go through it, so it
   * must be set before any of them runs.
   */
  private APIController mAPIController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Binding must come before getUserInfo, whose callback writes into mThumbnail and mNickname.
    ButterKnife.bind(this);
    mAPIController = APIClient.getClient().create(APIController.class);
    mGlideManager = Glide.with(this);
    TextView liveTitleTextView = findViewById(R.id.activity_main_live_title);
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(liveTitleTextView.getText());
    // Colours only the first character, the range 0 to 1 with the end exclusive.
    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_d63860))
        , 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    liveTitleTextView.setText(spannableStringBuilder);
    getUserInfo();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every return to the foreground, not only once, so the PEM flag and ad visibility are
    // re-evaluated each time.
    getPEM();
  }

  @OnClick({
      R.id.activity_main_record,
      R.id.activity_main_live,
      R.id.activity_main_setting,
      R.id.activity_main_logout,
      R.id.activity_main_upgrade,
      R.id.activity_main_overlay
  })
  public void onClick(View view) {
    // Each of the six annotated ids has one branch. Record and live both go to requestRecord and
    // differ only in the flag: false for record, true for live.
    switch (view.getId()) {
      case R.id.activity_main_record:
        requestRecord(false);
        break;
      case R.id.activity_main_live:
        requestRecord(true);
        break;
      case R.id.activity_main_overlay:
        Intent alertBoxActivityIntent = new Intent(mAct, AlertBoxActivity.class);
        startActivity(alertBoxActivityIntent);
        break;
      case R.id.activity_main_upgrade:
        Utils.startPurchaseWebViewActivity(mAct, getString(R.string.upgrade), "http://studio-store.example/store/studio");

        // After the purchase screen is launched, a btn_click analytics event is logged with
        // name=upgrade.
        Bundle upgradeBundle = new Bundle();
        upgradeBundle.putString("name", "upgrade");
        FirebaseAnalytics.getInstance(mAct).logEvent("btn_click", upgradeBundle);
        break;
      case R.id.activity_main_setting:
        Intent settingActivityIntent = new Intent(mAct, SettingActivity.class);
        startActivity(settingActivityIntent);
        break;
      case R.id.activity_main_logout:
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mAct);
        alertBuilder.setMessage(mAct.getString(R.string.msg_logout_confirm));
        // Cancel takes no action beyond closing the dialog.
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });

        alertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The progress dialog is shown before the request and dismissed in both callbacks, so
            // it does not outlive the call.
            UIUtils.showProgressDialog(mAct, false);
            // The Twitch logout runs locally before the server call, whether or not the server
            // logout later succeeds.
            Utils.logoutTwitch(mAct);
            mAPIController.logOut(APIClient.getCommonRequest(mAct)).enqueue(new Callback<Void>() {
              @Override
              public void onResponse(final Call<Void> call, final Response<Void> response) {
                UIUtils.dismissProgressDialog(mAct);
                // Only a 2xx response clears the local login and Google sign-in and moves to
                // LoginActivity. A non-2xx response or a network failure leaves the user on this
                // screen.
                if (response.isSuccessful()) {
                  Utils.logout(mAct);
                  SGRGoogle.getInstance().signout(mAct);

                  finish();
                  startActivity(new Intent(mAct, LoginActivity.class));
                }
              }

              @Override
              public void onFailure(final Call<Void> call, final Throwable t) {
                UIUtils.dismissProgressDialog(mAct);
              }
            });
          }
        });
        UIUtils.showAlertDialog(mAct, alertBuilder);
        break;
    }
  }

  /**
   * 프로필 이미지 및 닉네임 정보 획득
   */
  private void getUserInfo() {
    // Starts from the common request map and adds the stored user number.
    HashMap<String, Object> params = APIClient.getCommonRequest(mAct);
    params.put("user_no", TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO"));
    mAPIController.getUserInfo(params).enqueue(new Callback<UserData>() {
      @Override
      public void onResponse(final Call<UserData> call, final Response<UserData> response) {
        if (response.isSuccessful()) {
          UserData userData = response.body();
          if (userData != null) {
            // Any exception while reading the result, such as a null result, is printed and
            // swallowed, and the image and nickname keep their current content.
            try {
              mGlideManager.load(userData.getResult().getProfile_image_url()).into(mThumbnail);
              mNickname.setText(userData.getResult().getNickname());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      @Override
      public void onFailure(final Call<UserData> call, final Throwable t) {

      }
    });
  }

  /**
   * PEM 정보 획득 및 광고 로드
   */
  private void getPEM() {
    // The stored session key is sent as the lookup key.
    HashMap<String, Object> pemRequest = APIClient.getCommonRequest(mAct);
    pemRequest.put("key", TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_SESSION_KEY"));
    mAPIController.getPEM(pemRequest).enqueue(new Callback<PEMData>() {
      @Override
      public void onResponse(final Call<PEMData> call, final Response<PEMData> response) {
        // The user number is read again here because the flag's preference key is built from it.
        String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
        if (response.isSuccessful()) {
          PEMData pemData = response.body();
          if (pemData != null && pemData.getResult() != null) {
            // Parses the expiry as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. For
            // example, an expiry one minute in the past gives expireDateTime <= now and stores
            // false, while an expiry in the future stores true.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
              long expireDateTime = sdf.parse(pemData.getResult().getExpireData()).getTime();
              boolean isPem = true;
              // An expiry exactly equal to the current time counts as expired.
              if (expireDateTime <= System.currentTimeMillis()) {
                isPem = false;
              }
              TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_PEM" + userNo, isPem);
            } catch (ParseException e) {
              e.printStackTrace();
              TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_PEM" + userNo, false);
            }
          }
        } else {
          // A non-2xx response stores false. A 2xx response with no body or a null result leaves
          // the previously stored value untouched.
          TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_PEM" + userNo, false);
        }
        // The ad is updated on every response path, using whatever flag is now stored.
        loadAd(userNo);
      }

      @Override
      public void onFailure(final Call<PEMData> call, final Throwable t) {
        // A network failure also stores false, so the ad is shown.
        String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
        TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_PEM" + userNo, false);
        loadAd(userNo);
      }
    });
  }

  private void loadAd(String userNo) {
    // Defaults to false when no flag is stored for this user, so the ad shows until a PEM check
    // stores true.
    boolean isPem = TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_PEM" + userNo, false);
    AdView adView = findViewById(R.id.activity_main_adview);

    // When the flag is set, the ad view is hidden and no ad request is made.
    if (isPem) {
      adView.setVisibility(View.GONE);
    } else {
      adView.setVisibility(View.VISIBLE);
      adView.loadAd(ConstantData.AD_REQUEST);
    }
  }
}
