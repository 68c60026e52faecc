/*
 * Connects SettingFragment to its inflated layout. The constructor looks up eight title, subtitle
 * and icon views and stores each one in a field of the fragment. It then finds nine clickable rows
 * and gives each one a debouncing listener. Every listener forwards the click to the fragment's
 * single onClick(View), so the fragment tells the rows apart by view id. Each row is also kept in
 * a field of its own so that unbind() can take its listener off, and unbind() can run only once
 * for each binding.
 */
package com.lanrivio.streamon.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class SettingFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound. It is set to null in unbind(), and a null value means the binding has
   * already been cleared.
   */
  private SettingFragment target;

  /**
   * This field and the eight like it below each hold one clickable row. They are read only by
   * unbind(), which needs them to remove the listeners.
   */
  private View view2131296554;

  private View view2131296569;

  private View view2131296560;

  private View view2131296564;

  private View view2131296552;

  private View view2131296568;

  private View view2131296557;

  private View view2131296558;

  private View view2131296559;

  /**
   * Precondition: source must already contain every id listed below. The find and cast helpers
   * throw if an id is missing or its view has the wrong type, and the quoted text names the field
   * or method in that error message.
   */
  public SettingFragment_ViewBinding(final SettingFragment target, View source) {
    this.target = target;

    // Reused for each clickable lookup. Its value is copied into the matching field before the
    // next lookup replaces it.
    View view;
    target.mPersonalTitle = Utils.findRequiredViewAsType(source, R.id.f_setting_google_login_title, "field 'mPersonalTitle'", TextView.class);
    target.mPersonalSubtitle = Utils.findRequiredViewAsType(source, R.id.f_setting_google_login_subtitle, "field 'mPersonalSubtitle'", TextView.class);
    target.mPersonalIcon = Utils.findRequiredViewAsType(source, R.id.f_setting_google_icon, "field 'mPersonalIcon'", AppCompatImageView.class);
    target.mYoutubeSetupTitle = Utils.findRequiredViewAsType(source, R.id.f_setting_youtube_setup_title, "field 'mYoutubeSetupTitle'", TextView.class);
    target.mYoutubeSetupSubtitle = Utils.findRequiredViewAsType(source, R.id.f_setting_youtube_setup_subtitle, "field 'mYoutubeSetupSubtitle'", TextView.class);
    target.mTwitchLoginTitle = Utils.findRequiredViewAsType(source, R.id.f_setting_twitch_login_title, "field 'mTwitchLoginTitle'", TextView.class);
    target.mTwitchLoginSubtitle = Utils.findRequiredViewAsType(source, R.id.f_setting_twitch_login_subtitle, "field 'mTwitchLoginSubtitle'", TextView.class);
    target.mTwitchSetupSubtitle = Utils.findRequiredViewAsType(source, R.id.f_setting_twitch_setup_subtitle, "field 'mTwitchSetupSubtitle'", TextView.class);
    // The rows from here on need only a listener, so they are looked up as plain Views with no
    // cast.
    view = Utils.findRequiredView(source, R.id.f_setting_google_login, "method 'onClick'");
    view2131296554 = view;
    // The debouncing listener drops clicks that come in quickly after one it has just accepted, so
    // a fast double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All nine listeners make this same call. Adding a new row means adding a matching id case
        // to the fragment's onClick.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_youtube_setup, "method 'onClick'");
    view2131296569 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_twitch_login, "method 'onClick'");
    view2131296560 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_twitch_setup, "method 'onClick'");
    view2131296564 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // From here on, each row repeats the same steps: look up the view, remember it for unbind(),
    // then attach the forwarding listener.
    view = Utils.findRequiredView(source, R.id.f_setting_change_pause_image, "method 'onClick'");
    view2131296552 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_version, "method 'onClick'");
    view2131296568 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_open_source, "method 'onClick'");
    view2131296557 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_permission, "method 'onClick'");
    view2131296558 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_setting_twitch_key, "method 'onClick'");
    view2131296559 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Undoes the constructor. It clears the fragment's view fields and detaches all nine listeners
   * so that neither the fragment nor this object keeps the old view tree reachable.
   */
  @Override
  public void unbind() {
    SettingFragment target = this.target;
    // A second call fails here, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields are. Even if a later step throws, a repeated call still
    // hits the check above.
    this.target = null;

    // Clearing these fields stops the fragment from holding views whose layout is gone. Code in
    // the fragment must not use them after unbind().
    target.mPersonalTitle = null;
    target.mPersonalSubtitle = null;
    target.mPersonalIcon = null;
    target.mYoutubeSetupTitle = null;
    target.mYoutubeSetupSubtitle = null;
    target.mTwitchLoginTitle = null;
    target.mTwitchLoginSubtitle = null;
    target.mTwitchSetupSubtitle = null;

    // Each anonymous listener captures target. Removing the listener before nulling the field
    // breaks the link from the view back to the fragment.
    view2131296554.setOnClickListener(null);
    view2131296554 = null;
    view2131296569.setOnClickListener(null);
    view2131296569 = null;
    view2131296560.setOnClickListener(null);
    view2131296560 = null;
    view2131296564.setOnClickListener(null);
    view2131296564 = null;
    view2131296552.setOnClickListener(null);
    view2131296552 = null;
    view2131296568.setOnClickListener(null);
    view2131296568 = null;
    view2131296557.setOnClickListener(null);
    view2131296557 = null;
    view2131296558.setOnClickListener(null);
    view2131296558 = null;
    view2131296559.setOnClickListener(null);
    view2131296559 = null;
  }
}
