/*
 * Wires LoginActivity's layout into the activity. The constructor looks up three views into the
 * target's fields and routes clicks on the two sign-in buttons to target.onClick. It keeps those
 * button views so that unbind can detach their listeners and clear every reference. A binding can
 * be unbound once; a second unbind throws.
 */
package com.lanrivio.streamon.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view2131296566;

  private View view2131296789;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // With no explicit root, lookups search the window's decor view, so the activity's content
    // view must already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the quoted field or method if the id is missing from
    // source, so no field is left silently null.
    target.mRootView = Utils.findRequiredView(source, R.id.rootview, "field 'mRootView'");
    target.mLoginFormView = Utils.findRequiredView(source, R.id.sign_in_form, "field 'mLoginFormView'");
    target.mProgressView = Utils.findRequiredView(source, R.id.login_progress, "field 'mProgressView'");
    view = Utils.findRequiredView(source, R.id.google_sign_in_button, "method 'onClick'");
    view2131296566 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.twitch_sign_in_button, "method 'onClick'");
    view2131296789 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // target is cleared right after this check, which is how a repeated unbind is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mLoginFormView = null;
    target.mProgressView = null;

    // Removing the listeners drops the anonymous listeners, which hold the final target reference.
    view2131296566.setOnClickListener(null);
    view2131296566 = null;
    view2131296789.setOnClickListener(null);
    view2131296789 = null;
  }
}
