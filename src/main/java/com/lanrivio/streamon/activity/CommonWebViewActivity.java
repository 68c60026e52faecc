package com.lanrivio.streamon.activity;

import android.os.Bundle;

import com.lanrivio.streamon.widget.StGamerWebview;

/**
 * Shows the URL extra in a web view, with the title extra as the screen title.
 */
public class CommonWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StGamerWebview webView = new StGamerWebview(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE"));
        webView.loadUrl(getIntent().getStringExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL"));
    }
}
