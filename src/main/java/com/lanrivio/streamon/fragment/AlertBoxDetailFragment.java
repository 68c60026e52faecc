/*
 * Shows and saves the alert box settings for the one service type passed in the arguments.
 * onAttach keeps the hosting AlertBoxActivity, and onViewCreated reads KEY_ALERT_TYPE,
 * KEY_ALERT_URL and KEY_ALERT_LINK. It then shows either a single on/off switch for "sgether" or
 * two URL fields for the other types. onClick opens the service's site in a browser, or sends
 * changed values to the server with setAlertBoxUrl and, on success, keeps them as the new baseline
 * and writes them to tray preferences per user. onDestroyView restores the activity title and
 * detaches and reattaches the fragment tagged ALERTBOX_MAIN so its list reloads.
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.AlertBoxActivity;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 알림 박스 연동 상세 프래그먼트
 **/
public class AlertBoxDetailFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; its isFinish flag and action bar title are changed here,
     * and a host of any other type makes the cast throw ClassCastException.
     */
    private AlertBoxActivity mAct;

    @BindView(R.id.f_alertbox_detail_link_to_btn)
    public AppCompatButton mLinkToButton;

    /**
     * When the type is set, onViewCreated shows exactly one of these two groups: the sgether group
     * for "sgether" and the other group for every other type.
     */
    @BindView(R.id.f_alertbox_detail_not_sgether_group)
    public Group mNotSgehterGroup;
    @BindView(R.id.f_alertbox_detail_sgether_group)
    public Group mSgehterGroup;

    @BindView(R.id.f_alertbox_detail_alert_url_input)
    public EditText mAlertUrlInput;

    @BindView(R.id.f_alertbox_detail_link_input)
    public EditText mAlertLinkInput;

    /**
     * Used only for type "sgether", where checked means "Y"; clicking it also runs the save path
     * in onClick, just like the save button.
     */
    @BindView(R.id.f_alertbox_detail_segether_switch)
    public SwitchCompat mSGEHTERSwitch;

    //알람 타입
    private String mType;
    //기존 알림 주소
    private String mAlertUrl;
    //기존 링크 주소
    private String mAlertLink;

    public AlertBoxDetailFragment() {
    }

    /**
     * A null bundle leaves the arguments unset, so onViewCreated skips all setup and mType stays
     * null.
     */
    public static AlertBoxDetailFragment newInstance(Bundle args) {
        AlertBoxDetailFragment fragment = new AlertBoxDetailFragment();

        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mAct = (AlertBoxActivity) act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_alertbox_detail, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Set false while this detail view exists; onDestroyView sets it back to true.
        mAct.isFinish = false;

        if (bundle != null) {
            mType = bundle.getString("KEY_ALERT_TYPE");
            // A missing or null URL or link falls back to "", so the later equalsIgnoreCase
            // comparisons and setText calls get a non-null string. For "sgether" the URL slot
            // carries the "Y"/"N" on/off state instead of an address.
            mAlertUrl = bundle.getString("KEY_ALERT_URL", "");
            mAlertLink = bundle.getString("KEY_ALERT_LINK", "");
            if (mType != null) {
                if (mType.equals("sgether")) {
                    mNotSgehterGroup.setVisibility(View.GONE);
                    mSgehterGroup.setVisibility(View.VISIBLE);
                    mAct.restoreActionBar(mAct.getResources().getString(R.string.sgether_alertbox));
                    // The comparison ignores case, so "y" or "Y" turns the switch on, and "" or
                    // any other value turns it off.
                    if(mAlertUrl.equalsIgnoreCase("y")) {
                        mSGEHTERSwitch.setChecked(true);
                    } else {
                        mSGEHTERSwitch.setChecked(false);
                    }
                } else {
                    mNotSgehterGroup.setVisibility(View.VISIBLE);
                    mSgehterGroup.setVisibility(View.GONE);

                    mAlertUrlInput.setText(mAlertUrl);
                    mAlertLinkInput.setText(mAlertLink);
                    //URL 연결 버튼 문구 달라져야 함
                    switch (mType) {
                        // Only these three types change the labels and the title; any other type
                        // keeps the layout's default texts and the current action bar title.
                        case "afreehp":
                            TextView chat_url_label = view.findViewById(R.id.f_alertbox_detail_link);
                            chat_url_label.setText(R.string.chat_url);
                            mLinkToButton.setText(R.string.link_to_afreeca);
                            mAct.restoreActionBar(mAct.getResources().getString(R.string.afreeca_alertbox));
                            break;
                        case "toon":
                            mLinkToButton.setText(R.string.link_to_toonation);
                            mAct.restoreActionBar(mAct.getResources().getString(R.string.toonation_alertbox));
                            break;
                        case "twip":
                            mLinkToButton.setText(R.string.link_to_twip);
                            mAct.restoreActionBar(mAct.getResources().getString(R.string.twip_alertbox));
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mAct.isFinish = true;
        mAct.restoreActionBar(mAct.getResources().getString(R.string.alert));
        // Detaching and then attaching the main fragment in two commits destroys and rebuilds its
        // view, so its onViewCreated fetches the connected list again and picks up what was just
        // saved.
        Fragment fragment = mAct.getSupportFragmentManager().findFragmentByTag("ALERTBOX_MAIN");

        if (fragment != null) {
            //기존 fragment refresh 시키기 위함
            mAct.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
            mAct.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }
    }

    @OnClick({R.id.f_alertbox_detail_link_to_btn, R.id.f_alertbox_detail_save_btn, R.id.f_alertbox_detail_segether_switch})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.f_alertbox_detail_link_to_btn:
                String url = null;
                // Only these three types give url a value.
                switch (mType) {
                    case "afreehp":
                        url = "http://afreehp.kr/";
                        break;
                    case "toon":
                        url = "https://toon.at/streamer/dashboard";
                        break;
                    case "twip":
                        url = "http://twip.kr/";
                        break;
                }
                // Hands the address to whichever app handles ACTION_VIEW, normally a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;

            case R.id.f_alertbox_detail_save_btn:
            case R.id.f_alertbox_detail_segether_switch:
                // The switch and the save button share this save path; the request starts from the
                // common parameters for the activity, and url1/url2 are added below.
                HashMap<String, Object> params = APIClient.getCommonRequest(mAct);
                // Stays true only when a value differs from the last saved one and, for URL types,
                // every non-empty field passes the format check.
                boolean isChanged = true;

                String alert_url = mAlertUrlInput.getText().toString().trim();
                String alert_link = mAlertLinkInput.getText().toString().trim();

                // Example: stored "Y" with the switch turned off gives "N", which differs, so
                // url1="N" is sent; turning it back on before saving gives "Y" again and nothing
                // is sent.
                if (mType.equals("sgether")) {
                    String useSGEHTER;
                    if (mSGEHTERSwitch.isChecked()) {
                        useSGEHTER = "Y";
                    } else {
                        useSGEHTER = "N";
                    }

                    if (!useSGEHTER.equalsIgnoreCase(mAlertUrl)) {
                        params.put("url1", useSGEHTER);
                    } else {
                        isChanged = false;
                    }
                } else {
                    if (alert_url.equalsIgnoreCase(mAlertUrl) && alert_link.equalsIgnoreCase(mAlertLink)) {
                        UIUtils.showToast(mAct, R.string.url_same_prev);
                        isChanged = false;
                    } else {
                        params.put("url1", alert_url);
                        params.put("url2", alert_link);
                    }

                    //URL 형식 체크
                    if ((!TextUtils.isEmpty(alert_url) && !alert_url.matches("^(https?):\\/\\/([^:\\/\\s]+)(:([^\\/]*))?((\\/[^\\s/\\/]+)*)?\\/([^#\\s\\?]*)(\\?([^#\\s]*))?(#(\\w*))?$")) ||
                            (!TextUtils.isEmpty(alert_link) && !alert_link.matches("^(https?):\\/\\/([^:\\/\\s]+)(:([^\\/]*))?((\\/[^\\s/\\/]+)*)?\\/([^#\\s\\?]*)(\\?([^#\\s]*))?(#(\\w*))?$"))) {
                        UIUtils.showToast(mAct, R.string.url_error);
                        isChanged = false;
                    }
                }

                //수정한 내용이 있는 경우만 저장하도록 함
                if (isChanged) {
                    // The type travels as its own argument, separate from url1/url2 in params.
                    APIController api = APIClient.getClient().create(APIController.class);
                    // The callback uses alert_url, alert_link and params as they were at click
                    // time, not the fields' later contents.
                    api.setAlertBoxUrl(mType, params).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // On a non-2xx response, nothing is stored locally and no toast is
                            // shown; a failed request shows the failure toast.
                            if (response.isSuccessful()) {
                                // The saved values are what the next change is compared with.
                                mAlertUrl = mType.equals("sgether") ? (String) params.get("url1") : alert_url;
                                mAlertLink = alert_link;
                                // These stay empty for "sgether", so the isEmpty checks below skip
                                // the preference writes and only the baseline and the toast
                                // change.
                                String PREFERENCE_KEY_ALERT_URL = "";
                                String PREFERENCE_KEY_LINK_URL = "";
                                switch (mType) {
                                    case "afreehp":
                                        PREFERENCE_KEY_ALERT_URL = "KEY_AFREECA_ALERT_URL";
                                        PREFERENCE_KEY_LINK_URL = "KEY_AFREECA_CHAT_URL";
                                        break;
                                    case "toon":
                                        PREFERENCE_KEY_ALERT_URL = "KEY_TOONATION_ALERT_URL";
                                        PREFERENCE_KEY_LINK_URL = "KEY_TOONATION_LINK_URL";
                                        break;
                                    case "twip":
                                        PREFERENCE_KEY_ALERT_URL = "KEY_TWIP_ALERT_URL";
                                        PREFERENCE_KEY_LINK_URL = "KEY_TWIP_LINK_URL";
                                        break;
                                }

                                // Each stored key is the type's key name with the user number
                                // appended, e.g. KEY_TWIP_ALERT_URL followed by that number, so
                                // values are kept per user.
                                String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");

                                if (!TextUtils.isEmpty(PREFERENCE_KEY_ALERT_URL)) {
                                    TrayPreferenceUtils.setString(mAct, PREFERENCE_KEY_ALERT_URL+userNo, alert_url);
                                }
                                if (!TextUtils.isEmpty(PREFERENCE_KEY_LINK_URL)) {
                                    TrayPreferenceUtils.setString(mAct, PREFERENCE_KEY_LINK_URL+userNo, alert_link);
                                }
                                UIUtils.showToast(mAct, R.string.save_complete);
                            }
                        }
                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            UIUtils.showToast(mAct, R.string.msg_Failure);
                        }
                    });
                }
                break;
        }
    }
}
