/*
 * Attaches a click listener to activity_permission_btn that forwards clicks to
 * PermissionActivity.onClick, and keeps the view so that unbind can detach it. No fields on the
 * activity are bound, so unbind only clears the target and the listener. A second unbind throws.
 */
package com.lanrivio.streamon.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class PermissionActivity_ViewBinding implements Unbinder {
  private PermissionActivity target;

  private View view2131296597;

  public PermissionActivity_ViewBinding(PermissionActivity target) {
    // Lookups search the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PermissionActivity_ViewBinding(final PermissionActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.activity_permission_btn, "method 'onClick'");
    view2131296597 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296597.setOnClickListener(null);
    view2131296597 = null;
  }
}
