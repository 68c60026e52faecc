/*
 * Lets the user arrange overlay boxes on screen for the current orientation and save each box's
 * position and size. onCreate collects the RelativeLayout children of the root into mLayoutList,
 * attaches one shared touch listener to them, and restores stored geometry through initView. The
 * touch listener moves, resizes, hides and highlights boxes, and it keeps its drag state in the
 * activity's fields between events. OnClick shows boxes, toggles the list panel, and on save
 * writes "x,y,width,height" under a key made from the orientation name plus the box's name. Save
 * and restore build the same keys, so both must change together.
 */
package com.lanrivio.streamon.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.TextUtils;

public class ToonationSettingActivity extends Activity  {

    /**
     * The list panel that the add button opens; any touch down on a box hides it again.
     */
    @BindView(R.id.f_toonation_setting_view_list) public View mLayoutListView;
    /**
     * Boxes that the matching buttons in OnClick show and raise.
     */
    @BindView(R.id.f_toonation_setting_alert) public View mAlertLayout;
    @BindView(R.id.f_toonation_setting_chat) public View mChatLayout;
    @BindView(R.id.f_toonation_setting_donation_goal) public View mDonationGoalLayout;
    @BindView(R.id.f_toonation_setting_donation_ticker) public View mDonationTickerLayout;
    @BindView(R.id.f_toonation_setting_eventbox) public View mEventboxLayout;
    @BindView(R.id.f_toonation_setting_mini_donation) public View mMiniDonationLayout;
    @BindView(R.id.f_toonation_setting_ranking) public View mRankingLayout;
    @BindView(R.id.f_toonation_setting_wishlist) public View mWishListLayout;
    @BindView(R.id.f_toonation_setting_voting) public View mVotingLayout;
    @BindView(R.id.f_toonation_setting_accumulation) public View mHistoryLayout;
    /**
     * mIsMoveView becomes true once a touch has travelled far enough, and from then on MOVE
     * follows the finger. mIsSizeMode is set on DOWN when the touch starts in the bottom-right
     * corner.
     */
    private boolean mIsMoveView, mIsSizeMode;
    /**
     * Offset from the finger's raw screen position to the view's position. It is taken on DOWN so
     * that the grabbed point stays under the finger.
     */
    private float mStartX, mStartY;
    /**
     * Position recorded on the first MOVE of a touch. When both values are 0 or less, no position
     * has been recorded yet.
     */
    private float mMoveInitX, mMoveInitY;
    /**
     * Maps each view id to its box. onCreate fills it once, and the touch listener and save read
     * it.
     */
    private HashMap<Integer, View> mLayoutList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_toonation_setting);
        // Binding must follow setContentView, because the bound views are looked up in the layout
        // that call inflates.
        ButterKnife.bind(this);

        RelativeLayout rootView = findViewById(R.id.f_toonation_setting_root);
        mLayoutList = new HashMap<>();
        // Only direct children of the root that are RelativeLayouts become boxes. Other children
        // get no listener and are never saved.
        for(int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            if ((view instanceof RelativeLayout)) {
                view.setOnTouchListener(mMoveListener);
                mLayoutList.put(view.getId(), view);

                // Restores saved geometry before the first draw. An id with no stored value keeps
                // its layout defaults.
                initView(view);
            }
        }

    }
    /**
     * All boxes share this one listener, so its drag state, held in activity fields, is shared
     * between them.
     */
    private View.OnTouchListener mMoveListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Raises the touched box above its siblings on every event, not only on DOWN.
            view.bringToFront();

            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Example: a view at x=400 touched at rawX=450 gives mStartX=-50, so a later
                    // rawX of 600 places it at 550.
                    mStartX = view.getX() - event.getRawX();
                    mStartY = view.getY() - event.getRawY();

                    mIsSizeMode = false;
                    mLayoutListView.setVisibility(View.GONE);
                    // Touching the bottom-right corner resizes the view, the top-right corner hides it
                    final int sizeMoveValue = DeviceUtils.dpToPx(getBaseContext(), 24.f);
                    // Example: a 300x200 view with a 72 px corner zone. A touch at (250,150) is 50
                    // px from both the right and bottom edges, so it starts resizing. A touch at
                    // (250,40) is near the top-right corner, so it hides the box.
                    if (view.getWidth() - event.getX() <= sizeMoveValue && view.getHeight() - event.getY() <= sizeMoveValue) {
                        mIsSizeMode = true;
                    } else if (view.getWidth() - event.getX() <= sizeMoveValue && event.getY() <= sizeMoveValue) {
                        view.setVisibility(View.GONE);
                    }

                    // Sets the touched box to the on background and every other box to the off
                    // background.
                    Iterator it = mLayoutList.keySet().iterator();
                    while (it.hasNext()) {
                        int id = (Integer) it.next();
                        View item = mLayoutList.get(id);
                        if (item != null && view.getId() != id) {
                            item.setBackground(getDrawable(R.drawable.bg_toonation_edit_btn_off));
                        } else if (view.getId() == id) {
                            view.setBackground(getDrawable(R.drawable.bg_toonation_edit_btn_on));
                        }

                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsSizeMode) {
                        // Width and height are the finger's raw position minus the view's top-left
                        // corner. For example, rawX 700 with the view at x 400 gives a width of
                        // 300.
                        int newHeight = (int)(event.getRawY() - view.getY());
                        int newWidth = (int)(event.getRawX() - view.getX());

                        // Neither side may shrink below this dimension; a smaller result is raised
                        // to it.
                        final int minSizeRange = getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_height_small);
                        if (newHeight < minSizeRange) {
                            newHeight = minSizeRange;
                        }
                        if (newWidth < minSizeRange) {
                            newWidth = minSizeRange;
                        }

                        view.getLayoutParams().width = newWidth;
                        view.getLayoutParams().height = newHeight;
                        // Needed so that the changed layout params take effect.
                        view.requestLayout();
                    } else if (mIsMoveView) {
                        // Follows the finger using the offset taken on DOWN.
                        view.setX(event.getRawX() + mStartX);
                        view.setY(event.getRawY() + mStartY);
                    } else {
                        // Start moving only after the finger has travelled half the view's size
                        if (mMoveInitX <= 0 && mMoveInitY <= 0) {
                            // Only the first MOVE after a reset records the start point, since
                            // both values are 0 at that moment.
                            mMoveInitX = event.getRawX() + mStartX;
                            mMoveInitY = event.getRawY() + mStartY;
                        }

                        float moveX = Math.abs(mMoveInitX - (event.getRawX() + mStartX));
                        float moveY = Math.abs(mMoveInitY - (event.getRawY() + mStartY));
                        // Example: for a 300x200 view, dragging starts after 150 px of horizontal
                        // or 100 px of vertical travel. Until then the box stays put.
                        if (moveX >= view.getWidth() / 2 || moveY >= view.getHeight() / 2) {
                            mIsMoveView = true;
                        }
                    }

                    break;
                // UP clears the grab offset, the drag flag and the start point, so the next touch
                // needs the travel threshold again.
                case MotionEvent.ACTION_UP:
                    mStartX = 0;
                    mStartY = 0;
                    mMoveInitX = 0;
                    mMoveInitY = 0;
                    // mIsSizeMode is left unchanged here; the next DOWN clears it.
                    mIsMoveView = false;


                    break;
                // Any other action, such as cancel, also leaves resize mode.
                default:
                    mMoveInitX = 0;
                    mMoveInitY = 0;
                    mIsMoveView = false;
                    mIsSizeMode = false;
            }

            // Returning false lets the view's own touch handling still run after this listener.
            return false;
        }
    };

    /**
     * One handler serves the list toggle, save, cancel and the ten box buttons, and it tells them
     * apart by view id.
     */
    @OnClick({R.id.f_toonation_setting_add_btn,
        R.id.f_toonation_setting_save_btn,
        R.id.f_toonation_setting_cancel_btn,
        R.id.f_toonation_setting_alert_btn,
        R.id.f_toonation_setting_chat_btn,
        R.id.f_toonation_setting_donation_goal_btn,
        R.id.f_toonation_setting_donation_ticker_btn,
        R.id.f_toonation_setting_eventbox_btn,
        R.id.f_toonation_setting_mini_donation_btn,
        R.id.f_toonation_setting_ranking_btn,
        R.id.f_toonation_setting_wishlist_btn,
        R.id.f_toonation_setting_voting_btn,
        R.id.f_toonation_setting_accumulation_btn,})
    public void OnClick(View view) {
        switch(view.getId()) {
            case R.id.f_toonation_setting_add_btn:
                // Toggles the list panel. Raising it when shown keeps it above boxes that touches
                // have brought to the front.
                if (mLayoutListView.getVisibility() == View.VISIBLE) {
                    mLayoutListView.setVisibility(View.GONE);
                } else {
                    mLayoutListView.setVisibility(View.VISIBLE);
                    mLayoutListView.bringToFront();
                }

                break;
            case R.id.f_toonation_setting_save_btn:
                // Writes every box, visible or not, under the current orientation's keys.
                Iterator it = mLayoutList.keySet().iterator();
                while(it.hasNext()) {
                    int id = (Integer) it.next();
                    View layout = mLayoutList.get(id);
                    if (null != layout) {
                        String prefix = "";
                        // Stays null for a hidden box. initView restores only a non-empty value.
                        String position = null;
                        if (layout.getVisibility() == View.VISIBLE) {
                            // Example: a box at x=120.0, y=300.0 sized 400x200 is stored as
                            // "120.0,300.0,400,200".
                            position = layout.getX() + "," + layout.getY() + "," + layout.getWidth() + "," + layout.getHeight();
                        }

                        // Portrait and landscape keep separate positions, because the orientation
                        // name leads the key.
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            prefix += "KEY_TOONATION_SCREEN_LANDSCAPE";
                        } else {
                            prefix += "KEY_TOONATION_SCREEN_PORTRAIT";
                        }

                        switch (layout.getId()) {
                            case R.id.f_toonation_setting_alert:
                                prefix += "KEY_TOONATION_ALERT_POSITION";
                                break;
                            case R.id.f_toonation_setting_chat:
                                prefix += "KEY_TOONATION_CHAT_POSITION";
                                break;
                            case R.id.f_toonation_setting_donation_goal:
                                prefix += "KEY_TOONATION_DONATION_GOAL_POSITION";
                                break;
                            case R.id.f_toonation_setting_donation_ticker:
                                prefix += "KEY_TOONATION_DONATION_TICKER_POSITION";
                                break;
                            case R.id.f_toonation_setting_eventbox:
                                prefix += "KEY_TOONATION_EVENTBOX_POSITION";
                                break;
                            case R.id.f_toonation_setting_mini_donation:
                                prefix += "KEY_TOONATION_MINI_DONATION_POSITION";
                                break;
                            case R.id.f_toonation_setting_ranking:
                                prefix += "KEY_TOONATION_RANKING_POSITION";
                                break;
                            case R.id.f_toonation_setting_wishlist:
                                prefix += "KEY_TOONATION_WISHLIST_POSITION";
                                break;
                            case R.id.f_toonation_setting_voting:
                                prefix += "KEY_TOONATION_VOTING_POSITION";
                                break;
                            case R.id.f_toonation_setting_accumulation:
                                prefix += "KEY_TOONATION_HISTORY_POSITION";
                                break;
                        }

                        // Example key: "KEY_TOONATION_SCREEN_LANDSCAPE" followed by
                        // "KEY_TOONATION_CHAT_POSITION". initView must build the same string to
                        // read the value back.
                        TrayPreferenceUtils.setString(getBaseContext(), prefix, position);
                        UIUtils.showToast(getBaseContext(), R.string.save_toonation);
                    }
                }

                break;
            case R.id.f_toonation_setting_cancel_btn:
                // Closes without writing anything, so the stored values stay as of the last save.
                finish();
                break;
            case R.id.f_toonation_setting_alert_btn:
                // Showing a box does not change its stored value until save runs.
                mAlertLayout.setVisibility(View.VISIBLE);
                mAlertLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_chat_btn:
                mChatLayout.setVisibility(View.VISIBLE);
                mChatLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_donation_goal_btn:
                mDonationGoalLayout.setVisibility(View.VISIBLE);
                mDonationGoalLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_donation_ticker_btn:
                mDonationTickerLayout.setVisibility(View.VISIBLE);
                mDonationTickerLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_eventbox_btn:
                mEventboxLayout.setVisibility(View.VISIBLE);
                mEventboxLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_mini_donation_btn:
                mMiniDonationLayout.setVisibility(View.VISIBLE);
                mMiniDonationLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_ranking_btn:
                mRankingLayout.setVisibility(View.VISIBLE);
                mRankingLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_wishlist_btn:
                mWishListLayout.setVisibility(View.VISIBLE);
                mWishListLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_voting_btn:
                mVotingLayout.setVisibility(View.VISIBLE);
                mVotingLayout.bringToFront();
                break;
            case R.id.f_toonation_setting_accumulation_btn:
                mHistoryLayout.setVisibility(View.VISIBLE);
                mHistoryLayout.bringToFront();
                break;
        }
    }

    /**
     * Restores one box's position and size, reading the key that save builds. A box with no stored
     * value keeps its layout position and visibility.
     */
    private void initView(View layout) {
        String prefix = "";
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            prefix = "KEY_TOONATION_SCREEN_LANDSCAPE";
        } else {
            prefix = "KEY_TOONATION_SCREEN_PORTRAIT";
        }

        String coordinate = null;
        switch(layout.getId()) {
            case R.id.f_toonation_setting_alert:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_ALERT_POSITION");
                break;
            case R.id.f_toonation_setting_chat:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_CHAT_POSITION");

                break;
            case R.id.f_toonation_setting_donation_goal:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_DONATION_GOAL_POSITION");
                break;
            case R.id.f_toonation_setting_donation_ticker:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_DONATION_TICKER_POSITION");
                break;
            case R.id.f_toonation_setting_eventbox:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_EVENTBOX_POSITION");
                break;
            case R.id.f_toonation_setting_mini_donation:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_MINI_DONATION_POSITION");
                break;
            case R.id.f_toonation_setting_ranking:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_RANKING_POSITION");
                break;
            case R.id.f_toonation_setting_wishlist:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_WISHLIST_POSITION");
                break;
            case R.id.f_toonation_setting_voting:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_VOTING_POSITION");
                break;
            case R.id.f_toonation_setting_accumulation:
                coordinate = TrayPreferenceUtils.getString(getBaseContext(), prefix + "KEY_TOONATION_HISTORY_POSITION");
                break;
                
        }

        // Stored as "x,y,width,height"
        if (!TextUtils.isEmpty(coordinate)) {
            // x and y are parsed as floats because getX and getY return floats; width and height
            // were written from int values.
            String [] geometry = coordinate.split(",");
            // A value of any other shape skips the geometry, but the box is still shown.
            if (geometry.length == 4) {
                // A part that is not a number throws NumberFormatException here.
                layout.setX(Float.valueOf(geometry[0]));
                layout.setY(Float.valueOf(geometry[1]));
                // These params are set before the first layout pass in onCreate, so no
                // requestLayout call follows.
                layout.getLayoutParams().width = Integer.valueOf(geometry[2]);
                layout.getLayoutParams().height = Integer.valueOf(geometry[3]);
            }

            layout.setVisibility(View.VISIBLE);
        }

        
    }
}
