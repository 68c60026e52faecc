/*
 * Connects ToonationSettingActivity to its layout. The constructor looks up each box, the list
 * panel and thirteen buttons under a source view and writes the views into the activity's public
 * fields. It also gives every button a click listener that forwards to the activity's OnClick. The
 * button views are kept here so that unbind can remove those listeners. unbind also nulls the
 * activity's bound fields, and it may run only once per binding.
 */
package com.lanrivio.streamon.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class ToonationSettingActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private ToonationSettingActivity target;
  /**
   * Kept only so that unbind can detach the listener from this button.
   */
  private View viewAddBtn;
  private View viewSaveBtn;
  private View viewCancelBtn;
  private View viewAlertBtn;
  private View viewChatBtn;
  private View viewDonationGoalBtn;
  private View viewDonationTickerBtn;
  private View viewEventboxBtn;
  private View viewMiniDonationBtn;
  private View viewRankingBtn;
  private View viewWishlistBtn;
  private View viewVotingBtn;
  private View viewAccumulationBtn;

  public ToonationSettingActivity_ViewBinding(ToonationSettingActivity target) {
    // Uses the window's decor view as the root, so lookups cover the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public ToonationSettingActivity_ViewBinding(ToonationSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent under source, and its message names the field
    // being bound.
    target.mLayoutListView = Utils.findRequiredView(source, R.id.f_toonation_setting_view_list, "field 'mLayoutListView'");
    target.mAlertLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_alert, "field 'mAlertLayout'");
    target.mChatLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_chat, "field 'mChatLayout'");
    target.mDonationGoalLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_donation_goal, "field 'mDonationGoalLayout'");
    target.mDonationTickerLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_donation_ticker, "field 'mDonationTickerLayout'");
    target.mEventboxLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_eventbox, "field 'mEventboxLayout'");
    target.mMiniDonationLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_mini_donation, "field 'mMiniDonationLayout'");
    target.mRankingLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_ranking, "field 'mRankingLayout'");
    target.mWishListLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_wishlist, "field 'mWishListLayout'");
    target.mVotingLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_voting, "field 'mVotingLayout'");
    target.mHistoryLayout = Utils.findRequiredView(source, R.id.f_toonation_setting_accumulation, "field 'mHistoryLayout'");
    // Here the description names the handler method, for the error raised if the button is
    // missing.
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_add_btn, "method 'OnClick'");
    viewAddBtn = view;
    // DebouncingOnClickListener filters rapid repeat clicks before doClick runs. All thirteen
    // buttons share OnClick, which separates them by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // The remaining buttons follow the same pattern: store the view, then forward its clicks to
    // OnClick.
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_save_btn, "method 'OnClick'");
    viewSaveBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_cancel_btn, "method 'OnClick'");
    viewCancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_alert_btn, "method 'OnClick'");
    viewAlertBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_chat_btn, "method 'OnClick'");
    viewChatBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_donation_goal_btn, "method 'OnClick'");
    viewDonationGoalBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_donation_ticker_btn, "method 'OnClick'");
    viewDonationTickerBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_eventbox_btn, "method 'OnClick'");
    viewEventboxBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_mini_donation_btn, "method 'OnClick'");
    viewMiniDonationBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_ranking_btn, "method 'OnClick'");
    viewRankingBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_wishlist_btn, "method 'OnClick'");
    viewWishlistBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_voting_btn, "method 'OnClick'");
    viewVotingBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // Last button; after this, every id handled in OnClick has a listener.
    view = Utils.findRequiredView(source, R.id.f_toonation_setting_accumulation_btn, "method 'OnClick'");
    viewAccumulationBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ToonationSettingActivity target = this.target;
    // A second call throws instead of touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to these views.
    target.mLayoutListView = null;
    target.mAlertLayout = null;
    target.mChatLayout = null;
    target.mDonationGoalLayout = null;
    target.mDonationTickerLayout = null;
    target.mEventboxLayout = null;
    target.mMiniDonationLayout = null;
    target.mRankingLayout = null;
    target.mWishListLayout = null;
    target.mVotingLayout = null;
    target.mHistoryLayout = null;

    // Removing each listener drops that listener's reference to the activity.
    viewAddBtn.setOnClickListener(null);
    viewAddBtn = null;
    viewSaveBtn.setOnClickListener(null);
    viewSaveBtn = null;
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;
    viewAlertBtn.setOnClickListener(null);
    viewAlertBtn = null;
    viewChatBtn.setOnClickListener(null);
    viewChatBtn = null;
    viewDonationGoalBtn.setOnClickListener(null);
    viewDonationGoalBtn = null;
    viewDonationTickerBtn.setOnClickListener(null);
    viewDonationTickerBtn = null;
    viewEventboxBtn.setOnClickListener(null);
    viewEventboxBtn = null;
    viewMiniDonationBtn.setOnClickListener(null);
    viewMiniDonationBtn = null;
    viewRankingBtn.setOnClickListener(null);
    viewRankingBtn = null;
    viewWishlistBtn.setOnClickListener(null);
    viewWishlistBtn = null;
    viewVotingBtn.setOnClickListener(null);
    viewVotingBtn = null;
    viewAccumulationBtn.setOnClickListener(null);
    viewAccumulationBtn = null;
  }
}
