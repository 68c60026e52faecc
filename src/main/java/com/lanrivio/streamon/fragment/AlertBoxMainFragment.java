/*
 * Loads the current user's connected alert boxes from the server and opens the detail screen for
 * the one tapped. onViewCreated sets the activity flag and hides the twip and toonation entries
 * when Utils.isKoreaApp() is false. It then requests getAlertBoxUrl, and the response fills
 * mAlertBoxList keyed by type. onClick looks up the tapped type in that map and puts its alert
 * URL, link URL and type into a bundle. It then asks FragmentController to show the detail in the
 * overlay container under a per-type tag.
 */
package com.lanrivio.streamon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.AlertBoxActivity;
import com.lanrivio.streamon.data.AlertBoxData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.FragmentController;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 알림 박스 연동 메인 프래그먼트
 * 설명 :
 * - 각 알림 박스별 타입에 맞게 해당 fragment로 연결
 **/
public class AlertBoxMainFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; a host of any other type makes the cast throw
     * ClassCastException.
     */
    private AlertBoxActivity mAct;
    @BindView(R.id.f_alertbox_twip)
    public View mTwip;
    @BindView(R.id.f_alertbox_afreeca)
    public View mAfreeca;
    @BindView(R.id.f_alertbox_toonation)
    public View mToonation;

    /**
     * Keyed by each result's type string and recreated empty on every onViewCreated, so a
     * detach/attach refresh starts from nothing until the response arrives.
     */
    private HashMap<String, AlertBoxData.Result> mAlertBoxList;

    public AlertBoxMainFragment() {
    }

    public static AlertBoxMainFragment newInstance(Bundle args) {
        AlertBoxMainFragment fragment = new AlertBoxMainFragment();

        if (args != null){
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
        View view = inflater.inflate(R.layout.f_alertbox_main, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set to true whenever this list view is created or rebuilt; the detail screen sets it to
        // false while it is shown.
        mAct.isFinish = true;

        if (!Utils.isKoreaApp()) {
            mTwip.setVisibility(View.GONE);
            mToonation.setVisibility(View.GONE);
        }

        mAlertBoxList = new HashMap<>();

        HashMap<String, Object> params = APIClient.getCommonRequest(mAct);
        // The user number comes from the same tray preference key that the detail screen appends
        // to its saved keys.
        params.put("user_no", TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO"));
        APIController api = APIClient.getClient().create(APIController.class);
        api.getAlertBoxUrl(params).enqueue(new Callback<AlertBoxData>() {
            @Override
            public void onResponse(Call<AlertBoxData> call, Response<AlertBoxData> response) {
                // A non-2xx response or an empty body leaves the map empty with no message; only a
                // failed request shows a toast.
                if(response.isSuccessful() && response.body() != null){
                    //연결된 서비스 리스트
                    AlertBoxData data = response.body();

                    List<AlertBoxData.Result> alertBoxList = data.getResult();
                    if (alertBoxList != null) {
                        for (int i = 0; i < alertBoxList.size(); i++) {
                            AlertBoxData.Result alertBox = alertBoxList.get(i);
                            if (alertBox != null) {
                                // If two results share a type, the later one replaces the earlier;
                                // null results are skipped.
                                mAlertBoxList.put(alertBox.getType(), alertBox);
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<AlertBoxData> call, Throwable t) {
                UIUtils.showToast(mAct, R.string.msg_Failure);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @OnClick({R.id.f_alertbox_twip, R.id.f_alertbox_afreeca, R.id.f_alertbox_toonation, R.id.f_alertbox_sgether})
    public void onClick(View view) {
        Bundle bundle;
        FragmentController fm = FragmentController.getInstance();
        AlertBoxData.Result alertBox;

        // Tapping before the response arrives, or for a type with no entry, sends only
        // KEY_ALERT_TYPE; the detail screen then falls back to "" for both URLs.
        switch (view.getId()) {
            case R.id.f_alertbox_twip:
                bundle = new Bundle();
                alertBox = mAlertBoxList.get("twip");
                if (alertBox != null) {
                    bundle.putString("KEY_ALERT_URL", alertBox.getAlertUrl());
                    bundle.putString("KEY_ALERT_LINK", alertBox.getLinkUrl());
                }
                bundle.putString("KEY_ALERT_TYPE", "twip");
                // Each detail gets its own "ALERTBOX_" tag, distinct from ALERTBOX_MAIN, which the
                // detail screen looks up to refresh this list when it closes.
                fm.showFragment("ALERTBOX_TWIP", bundle, R.id.activity_overlay_fragment, getFragmentManager());
                break;
            case R.id.f_alertbox_afreeca:
                bundle = new Bundle();
                alertBox = mAlertBoxList.get("afreehp");
                if (alertBox != null) {
                    bundle.putString("KEY_ALERT_URL", alertBox.getAlertUrl());
                    bundle.putString("KEY_ALERT_LINK", alertBox.getLinkUrl());
                }
                bundle.putString("KEY_ALERT_TYPE", "afreehp");
                fm.showFragment("ALERTBOX_AFREECA", bundle, R.id.activity_overlay_fragment, getFragmentManager());
                break;
            case R.id.f_alertbox_toonation:
                bundle = new Bundle();
                alertBox = mAlertBoxList.get("toon");
                if (alertBox != null) {
                    bundle.putString("KEY_ALERT_URL", alertBox.getAlertUrl());
                    bundle.putString("KEY_ALERT_LINK", alertBox.getLinkUrl());
                }
                bundle.putString("KEY_ALERT_TYPE", "toon");
                fm.showFragment("ALERTBOX_TOONATION", bundle, R.id.activity_overlay_fragment, getFragmentManager());
                break;
            case R.id.f_alertbox_sgether:
                bundle = new Bundle();
                alertBox = mAlertBoxList.get("sgether");
                if (alertBox != null) {
                    // For sgether, the alert URL holds the on/off value that the detail screen's
                    // switch reads.
                    bundle.putString("KEY_ALERT_URL", alertBox.getAlertUrl());
                    bundle.putString("KEY_ALERT_LINK", alertBox.getLinkUrl());
                }
                bundle.putString("KEY_ALERT_TYPE", "sgether");
                fm.showFragment("ALERTBOX_SGETHER", bundle, R.id.activity_overlay_fragment, getFragmentManager());
                break;
        }
    }
}
