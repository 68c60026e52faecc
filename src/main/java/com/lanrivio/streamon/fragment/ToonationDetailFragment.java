/*
 * Lets the user enter a token, look up that account's widget URLs through a Retrofit API, and save
 * them to tray preferences. The host must be an AlertBoxActivity. Its action bar title and
 * isFinish flag are switched when this view is created and switched back when it is destroyed, and
 * at that point the "ALERTBOX_MAIN" fragment is rebuilt. The settings button appears only once an
 * alert box URL is stored, either from earlier or right after a successful save. onClick handles
 * the save, the external dashboard link and the settings screen.
 */
package com.lanrivio.streamon.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.AlertBoxActivity;
import com.lanrivio.streamon.activity.ToonationSettingActivity;
import com.lanrivio.streamon.data.ToonationInfoData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ToonationDetailFragment extends Fragment {

    /**
     * Hidden until an alert box URL is stored (see onViewCreated and the save callback).
     */
    @BindView(R.id.f_toonation_detail_setting_btn)
    public AppCompatButton mSettingButton;

    /**
     * Holds the token, which is sent exactly as typed when save is pressed.
     */
    @BindView(R.id.f_toonation_detail_alert_token_input)
    public EditText mTokenView;

    /**
     * A new client is built on each onCreateView, reading the base URL from tray preferences each
     * time, so a changed base URL takes effect the next time the view is created.
     */
    public APIController mAPIController;

    private AlertBoxActivity mAct;

    public static ToonationDetailFragment newInstance(Bundle bundle) {
        ToonationDetailFragment fragment = new ToonationDetailFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException under any other host. The fragment later uses
        // isFinish and restoreActionBar from that host.
        mAct = (AlertBoxActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_toonation_detail, container, false);
        // Fills mSettingButton and mTokenView and connects the three buttons to onClick. This must
        // happen before either field is used.
        ButterKnife.bind(this, view);

        // The tray key falls back to a fixed default base URL when nothing is stored.
        mAPIController = APIClient.getClient(TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_TOONATION_URL", "https://toon.at")).create(APIController.class);

        mAct.restoreActionBar(mAct.getResources().getString(R.string.toonation_alertbox));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host's isFinish flag is false while this view exists, and onDestroyView sets it back
        // to true.
        mAct.isFinish = false;

        // An empty stored value, or a missing key that defaults to "", hides the settings button.
        // Any non-empty value shows it.
        String url = TrayPreferenceUtils.getString(mAct, "KEY_TOONATION_ALERBOX_URL", "");

        if (TextUtils.isEmpty(url)) {
            mSettingButton.setVisibility(View.GONE);
        } else {
            mSettingButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mAct.isFinish = true;

        // Restores the alert title that was replaced in onCreateView.
        mAct.restoreActionBar(mAct.getResources().getString(R.string.alert));

        // Detaching and reattaching the "ALERTBOX_MAIN" fragment, in two transactions (one would
        // cancel out), rebuilds its view, so it reads the newly saved URLs. Nothing happens if no
        // fragment has that tag.
        Fragment fragment = mAct.getSupportFragmentManager().findFragmentByTag("ALERTBOX_MAIN");
        if (fragment != null) {
            mAct.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
            mAct.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }
    }

    @OnClick({R.id.f_toonation_detail_save_btn, R.id.f_toonation_detail_link_to_btn, R.id.f_toonation_detail_setting_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.f_toonation_detail_save_btn:
                // The request runs asynchronously, and Retrofit on Android delivers these
                // callbacks on the main thread, so the UI calls inside them are allowed. The token
                // is not checked for empty text before it is sent.
                mAPIController.getToonationInfo(mTokenView.getText().toString()).enqueue(new Callback<ToonationInfoData>() {
                    @Override
                    public void onResponse(Call<ToonationInfoData> call, Response<ToonationInfoData> response) {
                        // Three outcomes show the same failed toast: an unsuccessful HTTP status,
                        // a successful status with a null body, and a network error in onFailure.
                        if (response.isSuccessful()) {
                            ToonationInfoData data = response.body();

                            if (data != null) {
                                // All eleven URLs are stored one by one from the response. The
                                // history key takes data.getTotal(), and these keys are the ones
                                // that onViewCreated and other screens read back.
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_CONTROLLER_URL", data.getController());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_ALERBOX_URL", data.getAlertBox());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_CHATBOX_URL", data.getChatBox());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_DONATION_GOAL_URL", data.getDonationGoal());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_DONATION_TICKER_URL", data.getDonationTicker());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_EVENTBOX_URL", data.getEventBox());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_MINI_DONATION_URL", data.getMiniDonation());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_RANKING_URL", data.getRanking());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_WISHLIST_URL", data.getWishList());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_VOTING_URL", data.getVoting());
                                TrayPreferenceUtils.setString(mAct, "KEY_TOONATION_HISTORY_URL", data.getTotal());

                                UIUtils.showToast(mAct, R.string.toonation_connection_success);

                                // Shows the settings button right away, because an alert box URL
                                // has just been stored.
                                mSettingButton.setVisibility(View.VISIBLE);
                            } else {
                                UIUtils.showToast(mAct, R.string.toonation_connection_failed);
                            }
                        } else {
                            UIUtils.showToast(mAct, R.string.toonation_connection_failed);
                        }
                    }

                    @Override
                    public void onFailure(Call<ToonationInfoData> call, Throwable t) {
                        UIUtils.showToast(mAct, R.string.toonation_connection_failed);
                    }
                });
                break;
            case R.id.f_toonation_detail_link_to_btn:
                // Opens the dashboard page in whatever app handles ACTION_VIEW for that address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://toon.at/streamer/dashboard")));
                break;
            case R.id.f_toonation_detail_setting_btn:
                startActivity(new Intent(mAct, ToonationSettingActivity.class));
                break;
        }
    }

}
