/*
 * Binds the Twitch login activity's web view and toolbar from its layout, checking each view's
 * type. unbind nulls both fields and may run only once; a second call throws.
 */
package com.lanrivio.streamon.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class TwitchLoginWebViewActivty_ViewBinding implements Unbinder {
  private TwitchLoginWebViewActivty target;

  public TwitchLoginWebViewActivty_ViewBinding(TwitchLoginWebViewActivty target) {
    this(target, target.getWindow().getDecorView());
  }

  public TwitchLoginWebViewActivty_ViewBinding(TwitchLoginWebViewActivty target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not of the given class.
    target.mWebview = Utils.findRequiredViewAsType(source, R.id.webview_twitch, "field 'mWebview'", WebView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.twitch_toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    TwitchLoginWebViewActivty target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebview = null;
    target.mToolbar = null;
  }
}
