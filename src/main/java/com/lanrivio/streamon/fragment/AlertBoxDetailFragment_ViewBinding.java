/*
 * Connects AlertBoxDetailFragment to its inflated layout for ButterKnife. The constructor looks up
 * each required view by id, casts it and assigns it to the fragment's fields. It also routes
 * clicks on the link button, the sgether switch and the save button to the fragment's onClick.
 * Each click view is kept in its own field so unbind can remove its listener; unbind then clears
 * the fragment's view fields and may be called only once.
 */
package com.lanrivio.streamon.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class AlertBoxDetailFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind sees null and throws.
   */
  private AlertBoxDetailFragment target;

  private View mLinkToButtonView;

  private View mSgehterSwitchView;

  private View mSaveButtonView;

  public AlertBoxDetailFragment_ViewBinding(final AlertBoxDetailFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is missing from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.f_alertbox_detail_link_to_btn, "field 'mLinkToButton' and method 'onClick'");
    target.mLinkToButton = Utils.castView(view, R.id.f_alertbox_detail_link_to_btn, "field 'mLinkToButton'", AppCompatButton.class);
    mLinkToButtonView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled, so quick repeated taps reach onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mNotSgehterGroup = Utils.findRequiredViewAsType(source, R.id.f_alertbox_detail_not_sgether_group, "field 'mNotSgehterGroup'", Group.class);
    target.mSgehterGroup = Utils.findRequiredViewAsType(source, R.id.f_alertbox_detail_sgether_group, "field 'mSgehterGroup'", Group.class);
    target.mAlertUrlInput = Utils.findRequiredViewAsType(source, R.id.f_alertbox_detail_alert_url_input, "field 'mAlertUrlInput'", EditText.class);
    target.mAlertLinkInput = Utils.findRequiredViewAsType(source, R.id.f_alertbox_detail_link_input, "field 'mAlertLinkInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.f_alertbox_detail_segether_switch, "field 'mSGEHTERSwitch' and method 'onClick'");
    target.mSGEHTERSwitch = Utils.castView(view, R.id.f_alertbox_detail_segether_switch, "field 'mSGEHTERSwitch'", SwitchCompat.class);
    mSgehterSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The save button has no fragment field; only its click is bound.
    view = Utils.findRequiredView(source, R.id.f_alertbox_detail_save_btn, "method 'onClick'");
    mSaveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AlertBoxDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLinkToButton = null;
    target.mNotSgehterGroup = null;
    target.mSgehterGroup = null;
    target.mAlertUrlInput = null;
    target.mAlertLinkInput = null;
    target.mSGEHTERSwitch = null;

    // Removing the listeners stops the views from holding references to the fragment after
    // unbinding.
    mLinkToButtonView.setOnClickListener(null);
    mLinkToButtonView = null;
    mSgehterSwitchView.setOnClickListener(null);
    mSgehterSwitchView = null;
    mSaveButtonView.setOnClickListener(null);
    mSaveButtonView = null;
  }
}
