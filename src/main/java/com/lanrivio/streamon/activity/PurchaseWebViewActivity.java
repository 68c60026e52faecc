package com.lanrivio.streamon.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.lanrivio.streamon.billing.PurchaseManager;
import com.lanrivio.streamon.common.StGamerAppInterface;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.widget.StGamerWebview;

/**
 * Store page. Sets up PurchaseManager for this activity; the page buys through the JSInterface
 * bridge, and PurchaseManager calls reload() through mContext after a successful purchase.
 */
public class PurchaseWebViewActivity extends BaseActivity {

    public static Context mContext;

    private StGamerWebview mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (getIntent().getBooleanExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_STATUS", false)) {
            PurchaseManager.getInstance().setBillingProcessor1(this);
        } else {
            PurchaseManager.getInstance().setBillingProcessor(this);
        }
        mWebView = new StGamerWebview(this);
        setContentView(mWebView);
        setTitle(getIntent().getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE"));
        mWebView.addJavascriptInterface(new StGamerAppInterface(this, mWebView) {
            @JavascriptInterface
            public void purchase(String sku, String payload) {
                // The billing flow is launched from the UI thread.
                runOnUiThread(() -> PurchaseManager.getInstance().purchase(sku, payload));
            }
        }, "JSInterface");
        // The store page is the app's server's: Settings' test-server setting points it there too.
        String url = getIntent().getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL");
        Uri page = Uri.parse(url);
        String server = page.getScheme() + "://" + page.getEncodedAuthority();
        mWebView.loadUrl(APIClient.serverUrl(server) + url.substring(server.length()));
    }

    public void reload() {
        mWebView.reload();
    }
}
