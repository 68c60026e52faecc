/*
 * Connects MainActivity's layout to the activity. The constructor fills the typed thumbnail and
 * nickname fields and gives each of the six buttons a listener that forwards the click to
 * target.onClick, where the view id picks the action. The button views are kept in fields so that
 * unbind can remove their listeners. unbind also clears the two view fields and the target, and it
 * rejects a second call with an exception.
 */
package com.lanrivio.streamon.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view2131296592;

  private View view2131296522;

  private View view2131296595;

  private View view2131296589;

  private View view2131296597;

  private View view2131296591;

  public MainActivity_ViewBinding(MainActivity target) {
    // Without an explicit root, the window's decor view is searched, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The typed lookup throws if the view is missing or is not of the given class, so the
    // activity's fields are never silently null or of the wrong type.
    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.activity_main_thumbnail, "field 'mThumbnail'", AppCompatImageView.class);
    target.mNickname = Utils.findRequiredViewAsType(source, R.id.activity_main_nickname, "field 'mNickname'", TextView.class);
    view = Utils.findRequiredView(source, R.id.activity_main_record, "method 'onClick'");
    view2131296592 = view;
    // Each button gets its own listener. Each listener suppresses rapid repeat clicks before
    // calling target.onClick with the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_live, "method 'onClick'");
    view2131296522 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_setting, "method 'onClick'");
    view2131296595 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_logout, "method 'onClick'");
    view2131296589 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_upgrade, "method 'onClick'");
    view2131296597 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_overlay, "method 'onClick'");
    view2131296591 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the check above.
    this.target = null;

    target.mThumbnail = null;
    target.mNickname = null;

    // Removing the listeners releases the anonymous listeners, which hold the final target
    // reference.
    view2131296592.setOnClickListener(null);
    view2131296592 = null;
    view2131296522.setOnClickListener(null);
    view2131296522 = null;
    view2131296595.setOnClickListener(null);
    view2131296595 = null;
    view2131296589.setOnClickListener(null);
    view2131296589 = null;
    view2131296597.setOnClickListener(null);
    view2131296597 = null;
    view2131296591.setOnClickListener(null);
    view2131296591 = null;
  }
}
