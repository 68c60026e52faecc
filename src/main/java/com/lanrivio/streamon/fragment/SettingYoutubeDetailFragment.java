/*
 * Shows YouTube channel options as two checkbox preferences on a dark background. The host must be
 * a SettingActivity, and onAttach keeps it in mAct for every later step. onCreate loads the
 * preference XML, finds the category and both checkboxes, and attaches listeners. Each onResume
 * shows a progress dialog and requests channel info: success names the category after the channel
 * and sets the checkboxes from tray preferences, while failure unchecks both and reports the
 * error. Tapping either checkbox copies the YouTube email to the clipboard and opens an in-app web
 * page titled after that checkbox.
 */
package com.lanrivio.streamon.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.SettingActivity;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeChannelInfo;

public class SettingYoutubeDetailFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final String TAG = "GGOMA_TAG_" + SettingYoutubeDetailFragment.class.getSimpleName();

	private View rootView;
	private SettingActivity mAct;

	private PreferenceCategory preferenceCategory;
	private CheckBoxPreference prefLiveEvent;
	private CheckBoxPreference prefShareLive;

	private YouTube mYoutube;

	/**
	 * Puts the title in a Bundle and defers to newInstance(Bundle).
	 */
	public static SettingYoutubeDetailFragment newInstance(String title) {

		Bundle args = new Bundle();
		args.putString("tv.sgetherstudio.fragmentKEY_VALUE_TITLE", title);

		SettingYoutubeDetailFragment fragment = SettingYoutubeDetailFragment.newInstance(args);
		return fragment;
	}

	/**
	 * Same as above, but the Bundle holds an int section number instead of a title.
	 */
	public static SettingYoutubeDetailFragment newInstance(int sectionNumber) {

		Bundle args = new Bundle();
		args.putInt("tv.sgetherstudio.fragmentKEY_VALUE_SECTION_NUMBER", sectionNumber);

		SettingYoutubeDetailFragment fragment = SettingYoutubeDetailFragment.newInstance(args);
		return fragment;
	}

	/**
	 * Arguments are set only when bundle is non-null, so a null bundle gives a fragment with no
	 * arguments.
	 */
	public static SettingYoutubeDetailFragment newInstance(Bundle bundle) {
		SettingYoutubeDetailFragment fragment = new SettingYoutubeDetailFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast throws ClassCastException if any other activity hosts the fragment.
		mAct = (SettingActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be loaded first, or the findPreference calls below return null.
		addPreferencesFromResource(R.xml.preferences_youtube_setting);

		// The listener only logs the key that changed.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// The fragment lifecycle calls onAttach before onCreate, so mAct is already set here.
		mYoutube = SGRGoogle.getInstance().getYoutube(mAct);

		// If this key is missing from the XML, preferenceCategory is null and
		// setYoutubeSettingSwitch leaves the title as it is.
		preferenceCategory = (PreferenceCategory) findPreference("setting_youtube_detail_setting_category_id");

		prefLiveEvent = (CheckBoxPreference) findPreference(mAct.getString(R.string.key_pref_settings_youtube_is_live_event));
		// The checkbox is null if the XML lacks the key. Listeners are attached only when the
		// preference exists.
		if (prefLiveEvent != null) {
			prefLiveEvent.setOnPreferenceChangeListener(this);
			prefLiveEvent.setOnPreferenceClickListener(this);
		}

		prefShareLive = (CheckBoxPreference) findPreference(mAct.getString(R.string.key_pref_settings_youtube_is_share_live));
		if (prefShareLive != null) {
			prefShareLive.setOnPreferenceChangeListener(this);
			prefShareLive.setOnPreferenceClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// super builds the standard preference list view, and only its background colour is
		// changed here.
		rootView.setBackgroundColor(ContextCompat.getColor(mAct, R.color.c_1f2532));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The dialog is dismissed by setYoutubeSettingSwitch on success, or by the failure
		// callback below.
		UIUtils.showProgressDialog(mAct, true);

		SGRGoogle.getInstance().youtubeChannelInfo(mAct, new YouTubeChannelInfo.IYoutubeAsyncChannelInfo() {
			@Override
			public void onChannelInfoData(Channel deliveryChannelData) {
				// A null channel skips setYoutubeSettingSwitch entirely.
				if (deliveryChannelData != null) {
					setYoutubeSettingSwitch(deliveryChannelData);
				}
			}

			@Override
			public void onFailureChannelInfoData(String exception) {
				LogUtils.n(TAG, "onFailureChannelInfoData In");

				// On failure both switches show off, whatever the stored tray values are.
				prefLiveEvent.setChecked(false);
				prefShareLive.setChecked(false);

				UIUtils.dismissProgressDialog(mAct);

				UIUtils.showToast(mAct, R.string.msg_youtube_channel_info_read_fail);

				// The extra alert appears only when the message contains that exact phrase. A
				// message such as "... the name must not be empty ..." gets the toast and the
				// alert, while any other message, or an empty or null one, gets only the toast.
				if (!TextUtils.isEmpty(exception) && exception.contains("the name must not be empty")) {
					UIUtils.showAlertDialogDefault(mAct, getString(R.string.youtube_channel_load_fail_title),
							getString(R.string.youtube_channel_load_fail_desc));
				}

			}
		});


	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		LogUtils.d(TAG, "onSharedPreferenceChanged : key :  " + key);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Returning true marks the click as handled. The checkbox still toggles its own state
		// before this listener runs.
		this.clickPreference(preference);

		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every new value, so the toggle is saved. The next successful resume resets both
		// checkboxes from tray preferences again.
		return true;
	}

	/**
	 * Opens the same web page for both checkboxes. Only the title differs: it is the tapped
	 * checkbox's title, matched by reference, and it stays an empty string for any other
	 * preference.
	 */
	private void clickPreference(Preference preference) {

		LogUtils.n(TAG, "onPreferenceChange : preference : " + preference);

		UIUtils.showProgressDialog(mAct);

		String email = Utils.getYouTubeEmail(mAct);
		String title = "";
		if (prefLiveEvent == preference) {
			title = prefLiveEvent.getTitle().toString();
		} else if (prefShareLive == preference) {
			title = prefShareLive.getTitle().toString();
		}

		// The email is copied and the toast is shown only when an email is stored. The web page
		// opens either way.
		if (!TextUtils.isEmpty(email)) {
			Utils.copyClipboard(mAct, email);

			UIUtils.showToast(mAct, R.string.msg_success_email_copy);
		}

		Utils.startCommonWebViewActivity(mAct, title, "https://www.youtube.com/features");
	}

	private void setYoutubeSettingSwitch(Channel channelData) {

		if (channelData != null) {

			// If the channel title is "Foo", the category becomes "Foo " followed by the category
			// title string. An empty channel title keeps the title from the XML.
			if (preferenceCategory != null && !TextUtils.isEmpty(channelData.getSnippet().getTitle())) {
				preferenceCategory.setTitle(channelData.getSnippet().getTitle() + " " + mAct.getString(R.string.setting_youtube_detail_setting_category_title));
			}

			// The checked state comes from locally stored tray values that default to false, not
			// from fields of the channel data.
			prefLiveEvent.setChecked(TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_ENABLE", false));
			prefShareLive.setChecked(TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_SHARE_ENABLE", false));

		}

		// Runs even when channelData is null, so this method always closes the dialog opened in
		// onResume.
		UIUtils.dismissProgressDialog(mAct);
	}
}
