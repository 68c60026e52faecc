package com.lanrivio.streamon.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.UIUtils;

import org.json.JSONObject;

/**
 * Description : StGamer 앱과 Web을 연동하기 위한 클래스
 *
 * - 상세설명
 * 1) javascript로 부터 전달되는 값을 어떻게 처리할 것인지를 핸들링
 * 2) Web(javascript)로 데이터를 전송시 사용
 */

public class StGamerAppInterface {

	private static final String TAG = "GGOMA_TAG_" + StGamerAppInterface.class.getSimpleName();

	private Context mCtx;
	private WebView mWebview;

	public StGamerAppInterface(Context context, WebView webview) {
		mCtx = context;
		mWebview = webview;
	}

	/**
	 * JavascriptInterface methods are called on a WebView background thread, not the UI thread.
	 */
	@JavascriptInterface
	public void showToast(String message) {
		UIUtils.showToast(mCtx, message);
	}

	//<editor-fold desc="광고모음 - web(javascript) 연동 코드 시작 (JavascriptInterface)">
	@JavascriptInterface
	public void installCheck(String response) {
	}

	/**
	 * 광고모음 게임 장바구니 담기 JavascriptInterface 처리 - example(해당형태 아님)
	 * {"errorCode":"","item_code":"product 번호","item_listno":"list 번호","desc":"","chk_blog":"y"}
	 *
	 * @param response
	 */
	@JavascriptInterface
	public void adgame_cart_add_callback(String response) {
		LogUtils.n(TAG, "adgame_cart_add_callback : " + response);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject res = new JSONObject(response);
				LogUtils.n(TAG, "adgame_cart_add_callback : " + res.toString());
			} catch (Exception e) {
				LogUtils.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Shows the message only if it is non-empty, then always finishes when the context is an
	 * Activity.
	 */
	@JavascriptInterface
	public void closePG(String msg) {
		LogUtils.n(TAG, "closePG : " + msg);
		if (!TextUtils.isEmpty(msg)) {
			// 결과 메시지 알림
			UIUtils.showToast(mCtx, msg);
		}

		// Activity 를 종료한다.
		if (mCtx instanceof Activity) {
			((Activity)mCtx).finish();
		}
	}

	/**
	 * Only type "twitch" with a non-empty msg sets RESULT_OK; every other case keeps the
	 * activity's default result. The activity finishes in all cases.
	 */
	@JavascriptInterface
	public void resultJSON(String type, String msg) {
		if (!TextUtils.isEmpty(msg)) {
			LogUtils.n(TAG, "response : " + type + " : " + msg);
		}
		switch(type) {
			case "twitch":
				if (!TextUtils.isEmpty(msg)) {
					if (mCtx instanceof Activity) {
						((Activity)mCtx).setResult(Activity.RESULT_OK);
					}
				}
				break;
		}

		// activity finish 는 마지막에 해야한다.
		if (mCtx instanceof Activity) {
			((Activity)mCtx).finish();
		}
	}

	/**
	 * web(javascript) 핸들러 함수 호출
	 *
	 * @param script
	 */
	private void sendScript(final String script) {
		// Without a WebView the script is dropped.
		if (mWebview == null) {
			return;
		}

		try {
			// A non-Activity context also drops the script, since there is no runOnUiThread.
			if (mCtx instanceof Activity) {
				((Activity)mCtx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// evaluateJavascript exists from API 19; older versions run the script
						// through a javascript: URL.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							mWebview.evaluateJavascript(script, null);
						} else {
							mWebview.loadUrl("javascript:" + script);
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtils.d(TAG, e.toString());
		}
	}
	//</editor-fold>
}
