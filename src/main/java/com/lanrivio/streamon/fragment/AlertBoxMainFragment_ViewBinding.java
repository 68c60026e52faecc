/*
 * Binds AlertBoxMainFragment's three service entries to its fields. It routes clicks on them, and
 * on the sgether entry, to the fragment's onClick through debouncing listeners. The four click
 * views are held here so unbind can clear their listeners; unbind then nulls the fragment fields
 * and the target, and a second unbind throws IllegalStateException.
 */
package com.lanrivio.streamon.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class AlertBoxMainFragment_ViewBinding implements Unbinder {
  private AlertBoxMainFragment target;

  private View mTwipView;

  private View mAfreecaView;

  private View mToonationView;

  private View mSgetherView;

  public AlertBoxMainFragment_ViewBinding(final AlertBoxMainFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.f_alertbox_twip, "field 'mTwip' and method 'onClick'");
    target.mTwip = view;
    mTwipView = view;
    // The debouncing listener lets quick repeated taps reach onClick once, so one tap opens one
    // detail screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_alertbox_afreeca, "field 'mAfreeca' and method 'onClick'");
    target.mAfreeca = view;
    mAfreecaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_alertbox_toonation, "field 'mToonation' and method 'onClick'");
    target.mToonation = view;
    mToonationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The sgether entry has no fragment field and is never hidden by the fragment; only its click
    // is bound.
    view = Utils.findRequiredView(source, R.id.f_alertbox_sgether, "method 'onClick'");
    mSgetherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AlertBoxMainFragment target = this.target;
    // The target is nulled right after this check, which is what makes a repeated unbind fail
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTwip = null;
    target.mAfreeca = null;
    target.mToonation = null;

    // Removing the listeners stops the views from holding references to the fragment.
    mTwipView.setOnClickListener(null);
    mTwipView = null;
    mAfreecaView.setOnClickListener(null);
    mAfreecaView = null;
    mToonationView.setOnClickListener(null);
    mToonationView = null;
    mSgetherView.setOnClickListener(null);
    mSgetherView = null;
  }
}
