/*
 * Loads the user's Twitch stream key from the app server when the view is created and shows it in
 * an input field. The button sends the edited key back to the server. After a successful save, the
 * fragment stores the value as its known key and writes it into the cached Twitch info JSON in
 * preferences. Both requests show a progress dialog that each callback path dismisses, and any
 * failure ends in the same disconnect toast.
 */
package com.lanrivio.streamon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.SettingActivity;
import com.lanrivio.streamon.data.TwitchStreamKeyData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitchKeyFragment extends Fragment {
    /**
     * Set in onAttach by casting the host, so this fragment can only be attached to a
     * SettingActivity; any other host throws ClassCastException.
     */
    private SettingActivity mAct;
    private APIController mAPIController;
    /**
     * The last key known to match the server. It is set by getKey and after a successful save, and
     * is used to refuse a resubmission of the same value. It stays null until getKey succeeds.
     */
    private String mKey;

    @BindView(R.id.f_regist_twitch_key_input)
    public AppCompatEditText mInput;

    /**
     * A null bundle leaves the arguments unset, so onAttach skips the title step.
     */
    public static TwitchKeyFragment newInstance(Bundle bundle) {
        TwitchKeyFragment fragment = new TwitchKeyFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAct = (SettingActivity) activity;
        if (getArguments() != null) {
            // If the title is absent or empty, the action bar keeps its current title.
            String title = getArguments().getString("tv.sgetherstudio.fragmentKEY_VALUE_TITLE", "");
            if (!TextUtils.isEmpty(title)) {
                mAct.restoreActionBar(title);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_regist_twitch_key, container, false);
        ButterKnife.bind(this, rootView);
        // A new Retrofit client is built for each created view. It must exist before getKey runs,
        // and ButterKnife.bind must come first so that getKey's callback can write to mInput.
        mAPIController = APIClient.getClient().create(APIController.class);
        getKey();
        return rootView;
    }

    @OnClick(R.id.f_regist_twitch_key_btn)
    public void onClick() {
        if (TextUtils.isEmpty(mInput.getText())){
            UIUtils.showToast(mAct, R.string.twitch_stream_key_null);
            return;
        }
        // While mKey is still null (getKey has not answered or has failed), equals returns false,
        // so any non-empty input may be sent.
        if(mInput.getText().toString().equals(mKey)){
            UIUtils.showToast(mAct, R.string.twitch_stream_key_same);
            return;
        }


        // The common fields (user, session and device ids, version, locale) are sent with the new
        // key added as "skey".
        HashMap<String, Object> param = APIClient.getCommonRequest(mAct);
        param.put("skey", mInput.getText().toString());

        UIUtils.showProgressDialog(mAct);
        mAPIController.setTwitchKey(param).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                UIUtils.dismissProgressDialog(mAct);

                if (response.isSuccessful()) {
                    // Reads the input as it is when the response arrives, not as it was captured
                    // at submit time.
                    mKey = mInput.getText().toString();
                    try {
                        // If the cached info is missing or is not valid JSON, the exception is
                        // swallowed. The cache keeps its old stream_key, but the success toast
                        // still shows.
                        String jsonString = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO");
                        JSONObject jsonObject = new JSONObject(jsonString);
                        jsonObject.put("stream_key", mKey);
                        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", jsonObject.toString());
                    }catch (Exception e){}


                    UIUtils.showToast(mAct, R.string.twitch_key_regist);
                }else{
                    // Any non-2xx status is reported with the same message as a network failure.
                    UIUtils.showToast(mAct, R.string.dialog_disconnect_msg);
                }

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                UIUtils.dismissProgressDialog(mAct);

                UIUtils.showToast(mAct, R.string.dialog_disconnect_msg);
            }
        });
    }

    /**
     * Fetches the current key and fills the input. It depends on mAPIController and mInput already
     * being set by onCreateView.
     */
    private void getKey(){
        UIUtils.showProgressDialog(mAct);
        mAPIController.getTwitchKey(APIClient.getCommonRequest(mAct)).enqueue(new Callback<TwitchStreamKeyData>() {
            @Override
            public void onResponse(Call<TwitchStreamKeyData> call, Response<TwitchStreamKeyData> response) {
                UIUtils.dismissProgressDialog(mAct);

                // Only a 2xx response with a body and a non-null Result counts as success. A
                // missing body or Result shows the disconnect toast, just like an HTTP error.
                boolean result = false;
                if(response.isSuccessful()){
                    TwitchStreamKeyData data = response.body();
                    if(data != null){
                        TwitchStreamKeyData.Result parsingResult = data.getResult();
                        if(parsingResult != null){
                            result = true;
                            mKey = parsingResult.getKey();
                            mInput.setText(mKey);
                        }
                    }
                }

                if(!result){
                    UIUtils.showToast(mAct, R.string.dialog_disconnect_msg);
                }
            }

            @Override
            public void onFailure(Call<TwitchStreamKeyData> call, Throwable t) {
                UIUtils.dismissProgressDialog(mAct);

                UIUtils.showToast(mAct, R.string.dialog_disconnect_msg);
            }
        });
    }
}
