/*
 * Shows the user settings screen and keeps its account rows in step with values stored through
 * TrayPreferenceUtils; the personal login, YouTube and Twitch rows are filled when the view is
 * created and again on every resume. Clicks bound through ButterKnife branch by view id into login
 * and logout flows, Twitch channel and ingest-server lookups, a version check and a server-backed
 * pause-image editor. Network calls go through the Retrofit APIController built in onCreateView,
 * so any path that uses it needs that method to have run first. Picked images come back through
 * onActivityResult, which uploads the file and reopens the editor dialog on success.
 */
package com.lanrivio.streamon.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.LoginActivity;
import com.lanrivio.streamon.activity.SettingActivity;
import com.lanrivio.streamon.data.TwitchServerData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.net.GHttpClientResponseParser;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.FileUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;
import com.lanrivio.streamon.widget.StGamerWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.auth.AuthGoogle;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * 사용자 설정 페이지
 */

public class SettingFragment extends Fragment implements AuthGoogle.AuthGoogleListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Log tag shared by every LogUtils and Log call in this fragment.
	 */
	private static final String TAG = "GGOMA_TAG_" + SettingFragment.class.getSimpleName();

	private APIController mAPIController;
	/**
	 * Holds this fragment so anonymous callbacks can pass it to Utils.loginTwitch; it is set in
	 * onCreate.
	 */
	private SettingFragment mFragment;
	/**
	 * Host activity, cast in onAttach; most preference reads, toasts and dialogs use it as their
	 * Context.
	 */
	private SettingActivity mAct;

	private MaterialDialog mProgressDialog;
	/**
	 * Kept so showEditImageDialog can cancel an open editor before showing a fresh one, which
	 * stops dialogs stacking after a reset or upload.
	 */
	private MaterialDialog mEditPauseImageDialog;

	//Google(Personal)
	@BindView(R.id.f_setting_google_icon)
	public AppCompatImageView mPersonalIcon;
	@BindView(R.id.f_setting_google_login_title)
	public TextView mPersonalTitle;
	@BindView(R.id.f_setting_google_login_subtitle)
	public TextView mPersonalSubtitle;
	
	//Twitch Login
	@BindView(R.id.f_setting_twitch_login_title)
	public TextView mTwitchLoginTitle;
	@BindView(R.id.f_setting_twitch_login_subtitle)
	public TextView mTwitchLoginSubtitle;
	
	//Twitch Setup
	@BindView(R.id.f_setting_twitch_setup_subtitle)
	public TextView mTwitchSetupSubtitle;

	//Youtube Setup
	@BindView(R.id.f_setting_youtube_setup_title)
	public TextView mYoutubeSetupTitle;
	@BindView(R.id.f_setting_youtube_setup_subtitle)
	public TextView mYoutubeSetupSubtitle;

	private String mTitle;

	/**
	 * Request code handled together with REQUEST_SELECT_PAUSE_PHOTO in onActivityResult; no picker
	 * in this class launches with it.
	 */
	private final int REQUEST_SELECT_PREVIEW_PHOTO = 1000;
	private final int REQUEST_SELECT_PAUSE_PHOTO = 2000;
	/**
	 * Counts taps on the open-source row; getTestUrlPopup is offered once it passes 10, and it is
	 * reset in settingPreference and after the debug button is offered.
	 */
	private int mOpenSourceClickCount = 0;
	private boolean mSecretFlag = false;

	/**
	 * The Bundle is attached only when non-null, so onAttach finds no title and leaves the action
	 * bar alone for a null argument.
	 */
	public static SettingFragment newInstance(Bundle param) {

		SettingFragment cls = new SettingFragment();

		if (param != null) {
			cls.setArguments(param);
		}
		return cls;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// Any host that is not a SettingActivity fails here with a ClassCastException, since later
		// code calls SettingActivity-only methods.
		mAct = (SettingActivity) context;
		if (getArguments() != null) {
			// The title read here is kept in mTitle so onResume can restore the action bar again
			// when the user returns from another screen.
			mTitle = getArguments().getString("tv.sgetherstudio.fragmentKEY_VALUE_TITLE", "");
			if (!TextUtils.isEmpty(mTitle)) {
				mAct.restoreActionBar(mTitle);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragment = this;
		// options menu setting...
		setHasOptionsMenu(true);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The inflated layout must contain every @BindView id, or ButterKnife.bind fails on the
		// next line.
		View view = inflater.inflate(R.layout.f_setting, container, false);

		ButterKnife.bind(this, view);

		View list = view.findViewById(android.R.id.list);
		// The long-click handler is attached only when the layout contains an android.R.id.list
		// ListView; without one, onItemLongClick is never called.
		if (list instanceof ListView) {
			((ListView) list).setOnItemLongClickListener(this);
		}

		// http level api controller
		mAPIController = APIClient.getClient().create(APIController.class);

		// init setting
		settingPreference(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Running on every resume picks up login changes made on other screens, such as YouTube
		// detail settings or Twitch registration.
		toggleLoginBtn();

		if (!TextUtils.isEmpty(mTitle)) {
			mAct.restoreActionBar(mTitle);
		}
	}

	// 구글 아이디 연동/해제 버튼 on/off
	private void toggleLoginBtn() {

		// When the user is not logged in the personal row keeps whatever the layout defines; only
		// the logged-in case sets the icon, logout title and email.
		if (Utils.isLogin(mAct)){

			String loginType = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE");
			// Any stored service type other than "twitch" gets the Google icon.
			if(TextUtils.equals(loginType, "twitch")){
				mPersonalIcon.setImageResource(R.drawable.ic_login_twitch);
			}else{
				mPersonalIcon.setImageResource(R.drawable.ic_login_google);
			}
			mPersonalTitle.setText(R.string.setting_user_logout);
			String email = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS");
			mPersonalSubtitle.setText(email);
		}

		settingPrefYoutube();

		settingPrefTwitch();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void settingPreference(View v) {

		// 유투브 설정 세팅
		settingPrefYoutube();

		settingPrefTwitch();

		TextView version = v.findViewById(R.id.f_setting_version);
		String appVersion = DeviceUtils.getAppVersion(mAct);
		// The label is the localized prefix plus " v" and the app version, for example "App
		// version v1.2.3" when getAppVersion returns 1.2.3.
		version.setText(mAct.getString(R.string.setting_app_version) + " v" + appVersion);

		mOpenSourceClickCount = 0;
	}

	/**
	 * Builds the callback for the hidden "Debug mode" button, which opens a text-input dialog
	 * prefilled with the upload host. The positive button stores the typed text as the test server
	 * URL; the negative button stores an empty string under the same key. Both toasts ask for an
	 * app restart, so the stored value is not applied to the running session.
	 */
	private MaterialDialog.SingleButtonCallback getTestUrlPopup() {
		return new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				new MaterialDialog.Builder(mAct)
						.input("http://upload.service.example", "http://upload.service.example",
								new MaterialDialog.InputCallback() {
									@Override
									public void onInput(MaterialDialog dialog, CharSequence input) {
									}
								})
						.negativeText("실서버url로 변경")
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog,
							                    DialogAction which) {
								TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TEST_SERVER_URL", "");
								UIUtils.showToast(mAct, "http://api.service.example" + " 앱 종료 후 재시작해주세요");
							}
						})
						.positiveText("테스트url로 변경")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog,
							                    DialogAction which) {
								String url = dialog.getInputEditText().getText().toString();
								TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TEST_SERVER_URL", url);
								UIUtils.showToast(mAct, url + " 앱 종료 후 재시작해주세요");
							}
						})
						.show();
			}
		};
	}

	// 정지 이미지 편집 팝업 띄우기
	private void showEditImageDialog() {

		// Returns silently for logged-out users; the click handler shows its own login toast
		// before reaching this.
		if(!Utils.isLogin(mAct)) return;

		try {
			String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
			StGamerWebview webView = new StGamerWebview(mAct);
			// The WebView shows the server's current pause image for this user, from the API base
			// URL that APIClient.serverUrl resolves plus "/api/r/user_stop_img/" and the user
			// number.
			String imageGetUrl = APIClient.serverUrl("http://api.service.example") + "/api/r/user_stop_img/" + userNo;
			LogUtils.w(TAG, "showEditImageDialog imageGetUrl " + imageGetUrl);
			webView.loadUrl(imageGetUrl);

			if (mEditPauseImageDialog != null) {
				mEditPauseImageDialog.cancel();
			}

			// Neutral resets the image to the default on the server; positive opens the photo
			// picker, whose result is uploaded in onActivityResult.
			mEditPauseImageDialog = new MaterialDialog.Builder(mAct).customView(webView, false)
					.neutralText(R.string.setting_default_pause_image)
					.positiveText(R.string.action_select_picture)
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog materialDialog,
						                    DialogAction dialogAction) {
							resetEditImage();
						}
					})
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog materialDialog,
						                    DialogAction dialogAction) {
							editEditImage();
						}
					})
					.show();
		}catch(Exception e){
			LogUtils.w(TAG, e.toString());
		}
	}

	/**
	 * Asks the server to restore the default pause image; on success it toasts and reopens the
	 * editor so the WebView reloads the new image. A non-successful response or network failure
	 * only logs, with no user message.
	 */
	private void resetEditImage(){

		mAPIController.updateResetEditImage(APIClient.getCommonRequest(mAct)).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if(response.isSuccessful()) {
					UIUtils.showToast(mAct, R.string.setting_success_update_default_pause_image);
					showEditImageDialog();
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				LogUtils.w(TAG, "resetEditImage onFailure : " + t.getMessage());
			}
		});
	}

	// 사진 변경
	private void editEditImage() {
		// The picker starts only after storage permission is granted; a denial is only logged.
		PermissionUtils.requestExternalStoragePermission(mAct, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent imageChooser = new Intent();
				// Before KitKat a generic ACTION_GET_CONTENT chooser is used with a cursor-dir
				// type; from KitKat on, the else branch instead picks from the MediaStore external
				// images collection, limited to local files.
				imageChooser.setType("vnd.android.cursor.dir/image");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					imageChooser.setAction(Intent.ACTION_GET_CONTENT);
				else {
					imageChooser.setAction(Intent.ACTION_PICK);
					imageChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					imageChooser.setType("image/*");
					imageChooser.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				// REQUEST_SELECT_PAUSE_PHOTO ties the result to the upload branch in
				// onActivityResult.
				startActivityForResult(Intent.createChooser(imageChooser,
						mAct.getResources().getString(R.string.action_select_picture)),
						REQUEST_SELECT_PAUSE_PHOTO);
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				LogUtils.w(TAG, "onPermissionDenied : ");
			}
		});
	}

	/**
	 * Chooses the YouTube row text from the account type: Google accounts show their own email,
	 * Twitch accounts show the linked extra YouTube account or a sign-in prompt when none is
	 * stored, and any other type shows a generic label with an empty subtitle.
	 */
	private void settingPrefYoutube(){

		String type = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE");

		if(type.equals("google")){
			mYoutubeSetupTitle.setText(R.string.setting_youtube_detail_setting);
			mYoutubeSetupSubtitle.setText(TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS"));
		} else if(type.equals("twitch")) {
			String extra = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT");
			if(extra != null && !extra.isEmpty()){
				mYoutubeSetupTitle.setText(R.string.setting_youtube_detail_setting);
				mYoutubeSetupSubtitle.setText(extra);
			}else{
				mYoutubeSetupTitle.setText(R.string.setting_youtube_signin);
				mYoutubeSetupSubtitle.setText(R.string.setting_youtube_signin_summary);
			}
		} else {
			mYoutubeSetupTitle.setText(R.string.setting_youtube_account);
			mYoutubeSetupSubtitle.setText("");
		}
	}

	/**
	 * Callback from the Google auth started by the YouTube setup click. The nickname is stored as
	 * the extra YouTube account only when both values are non-null and the account type is
	 * "twitch", then the row is redrawn; other cases change nothing.
	 */
	@Override
	public void setAuthenticationSuccess(String userEmail, String nickname, String androidId) {

		if(userEmail != null && nickname != null) {
			if (TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE").equals("twitch")) {
				TrayPreferenceUtils.setString(getActivity(), "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", nickname);
				settingPrefYoutube();
			}
		}
	}

	@Override
	public void setAuthenticationFailed(String message) {
		LogUtils.n(TAG, "setAuthenticationFailed : " + message);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter item is used only when it is an androidx Preference; keys are compared with
		// String.matches, so they act as regular expressions, which here are plain literals.
		Object item = ((ListView)adapterView).getAdapter().getItem(position);
		if(item instanceof Preference) {
			Preference preference = (Preference)item;
			if(preference.getKey().matches("key_opensource"))
				return true;
			else if(preference.getKey().matches("key_app_version")) {
				// Long-pressing the app-version preference sets mSecretFlag and consumes the
				// event.
				mSecretFlag = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.n(TAG, "onActivityResult : " + requestCode);

		// Canceled or failed pickers leave everything unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;

		// Both picker request codes share one upload path: the chosen file is added as "stop_pic"
		// to the common request and sent through postEditImage.
		switch (requestCode) {
			case REQUEST_SELECT_PREVIEW_PHOTO:
			case REQUEST_SELECT_PAUSE_PHOTO:
				Uri selectedImageUri = data.getData();

				// A result with no data URI is ignored without a message.
				if (selectedImageUri == null) return;
				try {
					File file = FileUtils.getFile(mAct, selectedImageUri);

					HashMap<String, Object> request = APIClient.getCommonRequest(mAct);
					// The file is sent under the "stop_pic" field of the common request map that
					// postEditImage receives.
					request.put("stop_pic", file);

					// The progress dialog is dismissed in both the response and failure callbacks,
					// so it does not stay up whatever the outcome.
					UIUtils.showProgressDialog(mAct);
					mAPIController
							.postEditImage(request)
							.enqueue(new Callback<Void>() {
								@Override
								public void onResponse(Call<Void> call, Response<Void> response) {
									UIUtils.dismissProgressDialog(mAct);
									if(response.isSuccessful()) {
										UIUtils.showToast(mAct, R.string.setting_success_update_pause_image);
										showEditImageDialog();
									}
								}

								@Override
								public void onFailure(Call<Void> call, Throwable t) {
									UIUtils.dismissProgressDialog(mAct);
								}
							});
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					// Any exception resolving the file or building the request shows the
					// missing-file toast, and no upload is sent.
					UIUtils.showToast(mAct, R.string.msg_not_exist_file);
				}
				break;
			// 트위치 로그인 후 복귀
			case 3002:
				// Refreshes the Twitch rows so a newly linked account shows up without leaving the
				// screen.
				settingPrefTwitch();
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the Twitch title from link state, then fills the subtitles. When Twitch is linked it
	 * fetches channel info asynchronously; the blank subtitles written at the end of this method
	 * run first, and the callback fills them in later. When only the app account is logged in,
	 * both subtitles show the sign-in summary instead.
	 */
	private void settingPrefTwitch() {

		boolean isTwitchLogin = Utils.isTwitchLogin(mAct);
		String title = mAct.getString(isTwitchLogin ? R.string.setting_twitch_account_info : R.string.title_twitch_account_connect);
		mTwitchLoginTitle.setText(title);
		String subtitle = "";

		if(isTwitchLogin){
			HashMap<String, Object> request = APIClient.getCommonRequest(mAct);
			String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
			request.put("user_no", userNo);
			mAPIController.getTwitchChannelInfo(request).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					if(response.isSuccessful()) {
						try {
							ResponseBody responseBody = response.body();
							if(responseBody != null){
								JSONObject root = new JSONObject(responseBody.string());
								// If the response has no "result" object, toString throws inside
								// the try and the error is only logged at debug level, leaving the
								// subtitles blank.
								String result = root.optJSONObject("result").toString();
								if(!TextUtils.isEmpty(result)){
									// The raw result JSON is cached under KEY_TWITCH_INFO before
									// parsing, so it is stored even if parseTwitchInfo then fails.
									TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", result);
									String channelName = GHttpClientResponseParser.parseTwitchInfo(result).getUserName();
									// The chosen ingest server name is shown, defaulting to "Asia:
									// Seoul, South Korea" when none has been picked yet.
									String serverName = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_TWITCH_SERVER_NAME", "Asia: Seoul, South Korea");
									mTwitchLoginSubtitle.setText(channelName);
									mTwitchSetupSubtitle.setText(serverName);
								}
							}
						}catch(Exception e){
							LogUtils.d(TAG, e.toString());
						}
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {

				}
			});

		}else if(Utils.isLogin(mAct)){
			subtitle = mAct.getString(R.string.setting_youtube_signin_summary);
		}

		// For a linked account this empties both subtitles until the channel-info callback
		// arrives.
		mTwitchLoginSubtitle.setText(subtitle);
		mTwitchSetupSubtitle.setText(subtitle);
	}

	@OnClick(
			{R.id.f_setting_version, R.id.f_setting_twitch_login, R.id.f_setting_twitch_setup, R.id.f_setting_twitch_key,
					R.id.f_setting_google_login, R.id.f_setting_change_pause_image, R.id.f_setting_youtube_setup, R.id.f_setting_open_source,
					R.id.f_setting_permission})
	public void onClick(View v) {
		switch (v.getId()) {
			//버전확인
			case R.id.f_setting_version:
				// The stored update version code defaults to the installed one, so with nothing
				// stored the two are equal and the latest-version toast is shown. A stored value
				// of 12 against an installed 11 opens the Play Store page for this package
				// instead.
				if(TrayPreferenceUtils.getInt(mAct, "tv.streamon.preference.KEY_UPDATE_NEW_VERSION_CODE", DeviceUtils.getVersionCode(mAct))
						> DeviceUtils.getVersionCode(mAct)){
					Utils.openBrowser(mAct, String.format("https://play.google.com/store/apps/details?id=%s", mAct.getPackageName()));
				}else{
					UIUtils.showToast(mAct, R.string.latest_version);
				}
				break;

			//구글연동 해제하기
			case R.id.f_setting_google_login:
				// Account changes are blocked while a live stream runs; the return leaves onClick
				// with no message.
				if(mAct.isLiveRunning()) return;

				// The logout dialog appears only when Utils.login returns true.
				if(Utils.login(mAct)){
					AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
					builder.setMessage(mAct.getString(R.string.msg_logout_confirm)).setCancelable(false)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UIUtils.showProgressDialog(mAct);
							// On success the session is cleared locally, Google is signed out, and
							// the login screen replaces this activity. On network failure the
							// session is still cleared and the login screen opened, but the Google
							// signout step is skipped.
							mAPIController.logOut(APIClient.getCommonRequest(mAct)).enqueue(new Callback<Void>() {
								@Override
								public void onResponse(Call<Void> call, Response<Void> response) {
									UIUtils.dismissProgressDialog(mAct);
									if(response.isSuccessful()) {
										Utils.logout(mAct);
										SGRGoogle.getInstance().signout(mAct);
										mAct.finish();
										startActivity(new Intent(mAct, LoginActivity.class));
									}
								}

								@Override
								public void onFailure(Call<Void> call, Throwable t) {
									UIUtils.dismissProgressDialog(mAct);
									Utils.logout(mAct);
									mAct.finish();
									startActivity(new Intent(mAct, LoginActivity.class));
								}
							});
							// Cookies are removed right after the logout request is queued,
							// without waiting for its result.
							CookieManager.getInstance().removeAllCookie();
						}
					});
					UIUtils.showAlertDialog(mAct, builder);
				}
				break;

			//오픈소스 보기
			case R.id.f_setting_open_source:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(mAct).content(R.string.opensource_list);
				// The post-increment compares the old count. Taps 1 to 11 see 0 to 10 and fail,
				// tap 12 sees 11 and passes, then the count resets to 0, so the debug button
				// appears on every twelfth tap.
				if(mOpenSourceClickCount++ > 10) {
					mOpenSourceClickCount = 0;
					builder.positiveText("Debug mode");
					builder.onPositive(getTestUrlPopup());
				}
				builder.show();
				break;

			/*사진변경*/
			case R.id.f_setting_change_pause_image:
				if(Utils.isLogin(mAct)) {
					String userNo = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
					// Editing needs a per-user boolean stored under KEY_PEM followed by the user
					// number; without it an upgrade notice is shown.
					if(TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_PEM"+userNo, false))
						showEditImageDialog();
					else
						UIUtils.showAlertDialogDefault(mAct, "", mAct.getString(R.string.need_upgrade));
				}
				else
					UIUtils.showToast(mAct, R.string.msg_need_login);
				break;

			case R.id.f_setting_permission:
				Utils.openBrowser(mAct,"http://www.service.example/n_web/app_permission");
				break;

			/*유투브 계정설정*/
			case R.id.f_setting_youtube_setup:
				if(mAct.isLiveRunning()) return;
				String type = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE");
				String extra = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT");

				// A Twitch account with no extra YouTube account starts Google auth with this
				// fragment as listener; setAuthenticationSuccess then stores the nickname so the
				// next tap opens detail settings.
				if(type != null && type.equals("twitch") && extra.isEmpty()){
					SGRGoogle.getInstance().authGoogleAccount(mAct, DeviceUtils.getAndroidId(mAct, true));
					SGRGoogle.getInstance().setAuthGoogleListener(this);
				}

				if(Utils.isLogin(mAct)) {
					// The detail screen opens only for logged-in users who are not Twitch accounts
					// missing a YouTube link, so a tap that starts Google auth never also opens
					// detail settings.
					if(!(type.equals("twitch") && extra.isEmpty()))
						mAct.startYoutubeDetailSettingFragment();
				}
				else
					UIUtils.showToast(mAct, R.string.msg_need_login);
				break;

			/*트위치*/
			case R.id.f_setting_twitch_login:
				if(mAct.isLiveRunning()) return;
				if(Utils.isLogin(mAct)){
					// A logged-in user without Twitch starts the Twitch login flow; with Twitch
					// linked, a confirmation dialog unlinks it and redraws the Twitch rows.
					if(!Utils.isTwitchLogin(mAct))
						Utils.loginTwitch(mAct, mFragment);
					else{
						AlertDialog.Builder dlg = new AlertDialog.Builder(mAct);
						dlg.setMessage(mAct.getString(R.string.msg_logout_confirm));
						dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

						dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utils.logoutTwitch(mAct);
								settingPrefTwitch();
							}
						});
						UIUtils.showAlertDialog(mAct, dlg);

					}
				}
				else
					UIUtils.showToast(mAct, R.string.msg_need_login);
				break;
			case R.id.f_setting_twitch_setup:
				// Without a Twitch link the setup row starts Twitch login instead of listing
				// servers.
				if(!Utils.isTwitchLogin(mAct)){
					Utils.loginTwitch(mAct, mFragment);
				}else {
					UIUtils.showProgressDialog(mAct);
					mAPIController.getTwitchServerList(APIClient.getCommonRequest(mAct)).enqueue(new Callback<TwitchServerData>() {
						@Override
						public void onResponse(Call<TwitchServerData> call, Response<TwitchServerData> response) {
							UIUtils.dismissProgressDialog(mAct);
							if(response.isSuccessful()){
								TwitchServerData data = response.body();
								if(data != null) {
									List<TwitchServerData.Result> result = data.getResult();
									if(result != null && result.size() > 0 ) {
										List<String> list = new ArrayList<>();
										// The dialog preselects the server whose name equals the
										// current subtitle; with no match index 0 is used, and
										// with duplicate names the last match wins.
										int initIndex = 0;
										for(int i=0; i< result.size(); i++){
											list.add(result.get(i).getName());
											if(mTwitchSetupSubtitle.getText().equals(result.get(i).getName()))
												initIndex = i;
										}
										MaterialDialog.Builder dialog = new MaterialDialog.Builder(mAct)
												.items(list)
												.itemsCallbackSingleChoice(initIndex, (dialog1, itemView, which, text) -> {
													// The chosen server's URL and name are both stored,
													// and the subtitle is updated so a later list
													// preselects it; returning true lets the choice go
													// through.
													TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_SERVER_URL", result.get(which).getUrl());
													TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_SERVER_NAME", result.get(which).getName());
													mTwitchSetupSubtitle.setText(result.get(which).getName());
													return true;
												});
										UIUtils.showMaterialDialog(mAct, dialog);
									}
								}
							}
						}

						@Override
						public void onFailure(Call<TwitchServerData> call, Throwable t) {
							UIUtils.dismissProgressDialog(mAct);
						}
					});
				}
				break;
			case R.id.f_setting_twitch_key:
				// Key registration is handed to the host activity without checking login or link
				// state.
				mAct.startTwitchRegistFragment();
				break;
		}
	}
}
