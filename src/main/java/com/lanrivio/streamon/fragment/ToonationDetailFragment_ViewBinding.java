package com.lanrivio.streamon.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

/**
 * Connects ToonationDetailFragment to its layout. The constructor fills the token field and the
 * settings button field, then routes all three buttons through debouncing listeners to the
 * fragment's one onClick(View). Each button is kept in its own field so that unbind() can detach
 * its listener, and unbind() may run only once.
 */
public class ToonationDetailFragment_ViewBinding implements Unbinder {
  private ToonationDetailFragment target;

  private View view2131296578;

  private View view2131296577;

  private View view2131296576;

  public ToonationDetailFragment_ViewBinding(final ToonationDetailFragment target, View source) {
    this.target = target;

    View view;
    // This throws if the id is missing or the view is not an EditText.
    target.mTokenView = Utils.findRequiredViewAsType(source, R.id.f_toonation_detail_alert_token_input, "field 'mTokenView'", EditText.class);
    // The settings button is both a bound field and a click source. It is looked up once, castView
    // checks its type, and the same view gets the listener.
    view = Utils.findRequiredView(source, R.id.f_toonation_detail_setting_btn, "field 'mSettingButton' and method 'onClick'");
    target.mSettingButton = Utils.castView(view, R.id.f_toonation_detail_setting_btn, "field 'mSettingButton'", AppCompatButton.class);
    view2131296578 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The save and link buttons need only a click listener, so no cast is done for them.
    view = Utils.findRequiredView(source, R.id.f_toonation_detail_save_btn, "method 'onClick'");
    view2131296577 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_detail_link_to_btn, "method 'onClick'");
    view2131296576 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ToonationDetailFragment target = this.target;
    // A second call fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTokenView = null;
    target.mSettingButton = null;

    // Each listener is removed before its field is cleared, which drops the listener's captured
    // reference to the fragment.
    view2131296578.setOnClickListener(null);
    view2131296578 = null;
    view2131296577.setOnClickListener(null);
    view2131296577 = null;
    view2131296576.setOnClickListener(null);
    view2131296576 = null;
  }
}
