/*
 * Sends the broadcast-related server calls through a Retrofit APIController built once in the
 * constructor, and loads pause and intro images with Glide. Each request starts from the map
 * returned by APIClient.getCommonRequest and adds its own fields before being enqueued
 * asynchronously. Results go back to the service through its message handler. A transition that
 * succeeds sends message 3001, and a post that succeeds sends 3003 with the response as obj. A
 * failed transition or post sends 3108 with arg1 3201 or 3200, respectively. The keep-alive and
 * end-trigger calls ignore their responses, and the description lookup writes straight into the
 * config it was given.
 */
package lab.ggoma.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanrivio.streamon.data.BroadCastPostWriteData;
import com.lanrivio.streamon.data.BroadCastTransitionData;
import com.lanrivio.streamon.data.UserYouTubeDescriptionData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import lab.ggoma.config.GGomaBroadConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.screencast.GGomaScreenCast;
import lab.ggoma.screencast.caster.GGomaCaster;
import lab.ggoma.utils.GGomaDebugHelper;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GGomaMediaServiceHTTPRequest {
    private static final String TAG = "GGOMA_TAG";
	private Context mContext = null;
	private GGomaMediaService mediaService = null;

	/**
	 * Created once per instance from the shared Retrofit client and reused by every request
	 * method.
	 */
	APIController mAPIController = null;
	public GGomaMediaServiceHTTPRequest(Context context, GGomaMediaService service) {
		this.mContext = context;
		this.mediaService = service;
		this.mAPIController = APIClient.getClient().create(APIController.class);
	}

	/**
	 * The synchronized keyword covers only building and enqueuing the call; the callbacks run
	 * later, outside the lock.
	 */
	public synchronized void postBroadcastTransition(GGomaCaster caster, String status, String yt_id, String broadKey) {
		HashMap<String, Object> params = APIClient.getCommonRequest(mContext);
		params.put("status", status);
		params.put("broad_yt_id", yt_id);
		// A null or empty key is sent as an empty string.
		params.put("broad_key", TextUtils.isEmpty(broadKey) ? "" : broadKey);

		Call<BroadCastTransitionData> call = mAPIController.postBroadCastTransition(params);
		call.enqueue(new Callback<BroadCastTransitionData>() {
			@Override
			public void onResponse(Call<BroadCastTransitionData> call, Response<BroadCastTransitionData> response) {
				// If the screen cast stopped before the response arrived, the response is dropped
				// and no message is sent, not even a failure.
				if (!mediaService.getScreenCast().isRun()) {
					return;
				}
				if (response.isSuccessful()) {
					BroadCastTransitionData transData = response.body();
					if (transData != null) {
						if (transData.getResult() != null) {
							// Only a "start" status updates the chat host and port, and each falls
							// back to a fixed default when the server leaves it empty. Any
							// non-null result then sets the caster's key and transition state
							// before message 3001 is sent.
							if (transData.getResult().getStatus().equalsIgnoreCase("start")) {
								String chat_host_tmp = transData.getResult().getChat_host();
								String chat_port_tmp = transData.getResult().getChat_port();
								mediaService.getCurrentConfig().mBroadChatHost = TextUtils.isEmpty(chat_host_tmp) ? "chat.service.example" : chat_host_tmp;
								mediaService.getCurrentConfig().mBroadChatPort = TextUtils.isEmpty(chat_port_tmp) ? "8252" : chat_port_tmp;
							}
							caster.setBroadKey(transData.getResult().getBroad_key());
							caster.setTransitionStart();
							mediaService.getServiceMessageHandler().sendMessage(Message.obtain(mediaService.getServiceMessageHandler(), 3001));
							return;
						}
					}
				}

				// An unsuccessful HTTP status, a null body or a null result all reach this point
				// and report the same failure as a network error, 3108 with arg1 3201.
				Message msg = mediaService.getServiceMessageHandler().obtainMessage(3108, 3201, 0);
				mediaService.getServiceMessageHandler().sendMessage(msg);

			}

			@Override
			public void onFailure(Call<BroadCastTransitionData> call, Throwable t) {
				Message msg = mediaService.getServiceMessageHandler().obtainMessage(3108, 3201, 0);
				mediaService.getServiceMessageHandler().sendMessage(msg);
			}
		});

	}
	
	public synchronized void postBroadcastPostWrite(GGomaCaster caster,
													GGomaConfig currentConfig,
													GGomaBroadConfig broadConfig,
													String orientation, String key) {
		final String packageName = currentConfig.getPackageName();
		String broadTitle = broadConfig.mBroadTitle;
		String thumbUrl = broadConfig.mBroadThumbURL;
		String broadId = broadConfig.mBroadBroadID;

		// Null title, thumbnail and id values are sent as empty strings; the package name, also
		// defaulting to an empty string, becomes game_id.
		broadTitle = broadTitle == null ? "" : broadTitle;
		final String tablename = packageName == null ? "" : packageName;
		thumbUrl = thumbUrl == null ? "" : thumbUrl;
		broadId = broadId == null ? "" : broadId;

		// 디바이스 정보
		final String deviceModel = Build.MODEL;
		final String deviceOS = String.valueOf(Build.VERSION.SDK_INT);
		final String versionName = DeviceUtils.getAppVersion(mContext);



		HashMap<String, Object> params = APIClient.getCommonRequest(mContext);
		params.put("type", "live");

		// If both cast flags are set, the value is "all". If only the first is set, it is
		// "youtube". Any other case, including neither flag set, falls to the else value.
		if (currentConfig.mEnableYouTubeCast && currentConfig.mEnableTwitchCast) {
			params.put("live_type", "all");
		} else if (currentConfig.mEnableYouTubeCast) {
			params.put("live_type", "youtube");
		} else {
			params.put("live_type", "twitch");
		}
		params.put("game_data_name", currentConfig.getAppName());
		params.put("subject", broadTitle);
		params.put("game_id", tablename);
		params.put("thumb_url", thumbUrl);
		params.put("video_yt_id", broadId);
		params.put("video_upload_key", key);
		params.put("video_orientation", orientation);

		params.put("video_device_model", deviceModel);
		params.put("video_device_os", deviceOS);
		params.put("video_device_app", versionName);

		params.put("video_yt_channel_id", TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_ID", ""));

		// These fields are always sent as empty strings by this request.
		params.put("bbs_no", "");
		params.put("content", broadConfig.mBroadDesc);
		params.put("video_file", "");
		params.put("duration", "");

		params.put("video_width", String.valueOf(currentConfig.getVideoConfig().mWidth));
		params.put("video_height", String.valueOf(currentConfig.getVideoConfig().mHeight));
		params.put("embeddable", currentConfig.mIsYouTubeEmbeddable ? "Y" : "N");

		// Tags are included only when a category is set; otherwise the key is left out of the map
		// entirely.
		if (!TextUtils.isEmpty(currentConfig.mBroadCategory)) {
			params.put("tags", currentConfig.mBroadCategory);
		}

		final String defaultAccount = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", "");
		String accounts = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", "");

		// With the "google" service type, the stored email is used. Any other value, including
		// empty, reads the extra account preference through the overload that has no default
		// argument.
		if (accounts.equals("google")) {
			accounts = defaultAccount;
		} else {
			accounts = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT");
		}

		params.put("video_yt_account", accounts);

		try {
			// The extra fields are serialized into a single JSON string parameter. If building it
			// throws, the parameter is omitted and the request is still sent.
			JSONObject extraData = new JSONObject();

			// 유튜브 채널 아이디
			String ytch_id = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_ID", "");
			extraData.put("ytch_id", ytch_id);

			// 국가코드
			String ytch_country = Locale.getDefault().getCountry();
			extraData.put("ytch_country", ytch_country);

			// 타임존
			String ytch_timezone = TimeZone.getDefault().getID();
			extraData.put("ytch_timezone", ytch_timezone);

			// 지연시간(Latency) 설정
			String ytch_latency = currentConfig.mYouTubeLatencyProfile;
			extraData.put("ytch_latency", ytch_latency);

			// 채팅 어블레이
			if (currentConfig.mIsYouTubeChatEnable) {
				// The chat entry is added only when chat is enabled, so the key is absent
				// otherwise.
				extraData.put("ytch_chat", "chat");
			}

			params.put("extra", extraData.toString());
		} catch (Exception e) {
			LogUtils.d("GGOMA", e.toString());
		}

		params.put("oritype", "sglite");

		Call<BroadCastPostWriteData> call = mAPIController.postBroadCastPostWrite(params);
		call.enqueue(new Callback<BroadCastPostWriteData>() {
			@Override
			public void onResponse(Call<BroadCastPostWriteData> call, Response<BroadCastPostWriteData> response) {
				if (response.isSuccessful()) {
					BroadCastPostWriteData writeData = response.body();
					// On success, the item number is stored as the post number in string form, for
					// example 42 becomes "42", before the caster update and message 3003.
					if (writeData != null && writeData.getResult() != null) {
						mediaService.getCurrentConfig().mBroadPostNo = String.valueOf(writeData.getResult().getItemNo());
						caster.setSGRVideoDataUpdate(writeData);

						Message msg = mediaService.getServiceMessageHandler().obtainMessage();
						msg.what = 3003;
						msg.obj = writeData;
						mediaService.getServiceMessageHandler().sendMessage(msg);
						return;
					}
				}
				// A failed status or an empty result reports 3108 with arg1 3200, the same as a
				// network failure.
				Message msg = mediaService.getServiceMessageHandler().obtainMessage(3108, 3200, 0);
				mediaService.getServiceMessageHandler().sendMessage(msg);
			}

			@Override
			public void onFailure(Call<BroadCastPostWriteData> call, Throwable t) {
				LogUtils.d(TAG, "postUserAccountBroadcastStartInfo onFailure : " + t.toString());

				Message msg = mediaService.getServiceMessageHandler().obtainMessage(3108, 3200, 0);
				mediaService.getServiceMessageHandler().sendMessage(msg);

				// Besides the failure message, a network failure also sends an error report with
				// the broadcast details; any exception while building or sending that report is
				// swallowed.
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("reason", "broadcast_error");
					jsonObj.put("message", t.toString());

					jsonObj.put("broadcast_title", broadConfig.mBroadTitle);
					jsonObj.put("broadcast_desc", broadConfig.mBroadDesc);
					jsonObj.put("broadcast_game_nm", currentConfig.getAppName());
					jsonObj.put("broadcast_package_nm", currentConfig.getPackageName());
					jsonObj.put("broadcast_category_nm", currentConfig.mBroadCategory);

					GGomaDebugHelper.errorDataReport(mContext, jsonObj);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Uses the context passed in rather than mContext. The raid fields are sent only with a
	 * non-empty raid number, for example a raid count of 12 is sent as "12". The outcome is
	 * ignored either way.
	 */
	public void postBroadcastEndTrigger(Context context, String postNo, String raidNo, int raidViewcount) {
		HashMap<String, Object> params = APIClient.getCommonRequest(context);
		params.put("post_no", postNo);

		if (!TextUtils.isEmpty(raidNo)) {
			params.put("raid_no", raidNo);
			params.put("raid_user_count", String.valueOf(raidViewcount));
		}

		Call<Void> call = mAPIController.postBroadCastEndTrigger(params);
		call.enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {

			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
			}
		});
	}

	/**
	 * Fire-and-forget: neither the result nor a failure is acted on.
	 */
	public void postBroadCastKeepAlive(String broadId) {
		HashMap<String, Object> params = APIClient.getCommonRequest(mContext);
		params.put("broad_yt_id", broadId);

		Call<Void> call = mAPIController.postBroadCastKeepAlive(params);
		call.enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {

			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {

			}
		});
	}


	public void getUserBroadPauseImage(String userkey, GGomaScreenCast screenCast) {
        if (userkey == null || userkey.isEmpty()) {
            return;
        }
        
        // The current time in milliseconds goes into the t query, so every call requests a
        // distinct URL for the same key.
        String url = String.format(APIClient.serverUrl("https://api.service.example") + "/api/r/user_stop_img/%s?t=%s", userkey, System.currentTimeMillis());

		Glide.with(mContext).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				// The image is applied only when a bitmap arrives; a failed load leaves the
				// current pause image in place.
				if (resource != null && screenCast != null) {
					screenCast.pauseImageChange(resource);
				}
			}
		});
	}

	public void getIntroImage(String userKey, GGomaScreenCast screenCast) {
		// The intro image is removed before the key check, so a null or empty key leaves the cast
		// with no intro image.
		screenCast.introImageDelete();

		if (userKey == null || userKey.isEmpty()) {
		    return;
        }

		// The image URL comes from a stored preference rather than from the user key, which here
		// only gates the load.
		String url = TrayPreferenceUtils.getString(mContext, "KEY_STREAMING_START_IMG");

		Glide.with(mContext).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				if (resource != null) {
					screenCast.introImageChange(resource);
				}
			}
		});
	}

	public void getUserYouTubeDescription(String account, GGomaConfig currentConfig) {

		if (account == null || account.isEmpty()) {
			return;
		}

		// The description is cleared before the request, so a failed call, an error status or an
		// empty result leaves it as an empty string.
		currentConfig.mYouTubeDescription = "";

		HashMap<String, Object> params = APIClient.getCommonRequest(mContext);
		params.put("key", account);

		Call<UserYouTubeDescriptionData> call = mAPIController.getUserYouTubeDescription(params);
		call.enqueue(new Callback<UserYouTubeDescriptionData>() {
			@Override
			public void onResponse(Call<UserYouTubeDescriptionData> call, Response<UserYouTubeDescriptionData> response) {
				if (response.isSuccessful()) {
					final UserYouTubeDescriptionData descriptionData = response.body();
					if (descriptionData != null) {
						if (descriptionData.getResult() != null) {
							currentConfig.mYouTubeDescription = descriptionData.getResult().getDescription();
						}
					}
				}
			}

			@Override
			public void onFailure(Call<UserYouTubeDescriptionData> call, Throwable t) {

			}
		});
	}

}
