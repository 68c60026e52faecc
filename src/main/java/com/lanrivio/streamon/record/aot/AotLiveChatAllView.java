/*
 * Shows a floating live chat window over other apps. The window has a RecyclerView over a
 * caller-owned chat list, a draggable header, a corner resize handle, a fold button that cycles
 * three heights, and per-platform viewer counters. All list scrolls, list refreshes and counter
 * updates go through one handler made by StaticHandlerFactory, keyed by three message codes. The
 * shared flag mIsAutoScroll decides whether new messages pull the list to the bottom. Touches
 * clear it, and touch release, scrolling and scrollToLastPos set it again. Only the six-argument
 * constructor runs init() and creates the handler. show() must come before hide() and before drags
 * can move the window.
 */
package com.lanrivio.streamon.record.aot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.adapter.LiveChatRecyclerViewAdapter;
import com.lanrivio.streamon.adapter.WrapContentLinearLayoutManager;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;
import com.lanrivio.streamon.widget.ItemClickSupport;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class AotLiveChatAllView extends ConstraintLayout {

    /**
     * NO_LIMITS lets the dragged window extend past the screen edges, and NOT_TOUCH_MODAL lets
     * touches outside it pass through to the apps behind.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

    private static final String TAG = "GGOMA_TAG_" + AotLiveChatAllView.class.getSimpleName();

    private WindowManager.LayoutParams wmLayoutParams;
    private WindowManager windowManager;

    private RecyclerView recyclerView;

    private LiveChatRecyclerViewAdapter adapter;
    /**
     * The adapter reads this same list, so the caller appends messages to it and then calls
     * refresh().
     */
    private ArrayList<LiveChatData> chatDataArrayList;
    private Handler mHandler;
    private String myUserNo = "";

    private ConstraintLayout mRootView;
    private RelativeLayout layoutBody;
    private View btnClose;
    private View mViewUserCntContainer;
    private View mTwitchIcon;
    private View mYoutubeIcon;
    private TextView mTwitchCount;
    private TextView mYoutubeCount;


    private int screenWidth = -1;
    private int screenHeight = -1;

    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * The last scroll state reported by the RecyclerView; scrollQuickForceBottom checks it for
     * DRAGGING.
     */
    private int mRecyclerViewState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * While true, new content and touch releases move the list to its last item; while false, the
     * list stays where the user left it.
     */
    private boolean mIsAutoScroll = true;

    private AppCompatImageView mFabActionChatForceBottom;
    private View.OnClickListener onClickListener;
    private ItemClickSupport.OnItemClickListener onItemClick;

    /**
     * Finger position at the start of a resize gesture, in the coordinates of the resize handle.
     */
    private int mStartX, mStartY;

    private boolean mIsShowYoutube = false;
    private boolean mIsShowTwitch = false;

    /**
     * Runs every list and counter update for this view, so callers from other code paths only send
     * message codes.
     */
    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Scrolls to the last index. With 5 items it goes to position 4. With one item the
                // index is 0, so no scroll happens.
                case AotLiveChatAllView.HANDLER_LIST_SCROLL_LAST_POS: {
                    int size = 0;
                    if (adapter != null && adapter.getItemCount() > 0) {
                        size = adapter.getItemCount() - 1;
                    }

                    if (recyclerView != null && size > 0 && mIsAutoScroll) {
                        recyclerView.scrollToPosition(size);
                    }
                    break;
                }

                // Only counters made visible in init() are written. A platform that was not
                // enabled keeps its initial text.
                case AotLiveChatAllView.HANDLER_REFRESH_USER_CNT: {
                    if (mYoutubeCount != null && mYoutubeCount.getVisibility() == View.VISIBLE) {
                        mYoutubeCount.setText(mYoutubeUserCnt);
                    }

                    if (mTwitchCount != null && mTwitchCount.getVisibility() == View.VISIBLE) {
                        mTwitchCount.setText(mTwitchUserCnt);
                    }
                    break;
                }

                // The adapter is only notified while following the bottom. If the user has
                // scrolled up, the notification waits until a touch release restores auto-scroll.
                // scrollToLastPos only posts a message, so notifyDataSetChanged runs first and the
                // scroll then sees the new item count.
                case AotLiveChatAllView.HANDLER_REFRESH_LIST_ADD_CONTENT: {
                    try {
                        if(mIsAutoScroll){
                            scrollToLastPos();
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e){
                        LogUtils.d(TAG, e.toString());
                    }
                    break;
                }
            }
        }
    };

    private static final int HANDLER_LIST_SCROLL_LAST_POS = 1001;
    private static final int HANDLER_REFRESH_USER_CNT = 1002;
    private static final int HANDLER_REFRESH_LIST_ADD_CONTENT = 1003;

    private String mYoutubeUserCnt = "0";
    private String mTwitchUserCnt = "0";
    private int giftUserCnt = 0;
    private int giftCandyCnt = 0;

    /**
     * Source-only constants stored as the fold button's tag to track which of the three heights is
     * current.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CHAT_SIZE {
        int SMALL = 0;
        int NORMAL = 1;
        int BIG = 2;
    }

    public AotLiveChatAllView(Context context) {
        super(context);
    }

    public AotLiveChatAllView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AotLiveChatAllView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The handler and the platform flags are set before init(), because init() reads the flags and
     * the listeners it installs post to the handler.
     */
    public AotLiveChatAllView(Context context,
                              ArrayList<LiveChatData> chatDataArrayList,
                              Handler aDefaultHandler,
                              String myUserNo,
                              boolean mIsShowYoutubeUser,
                              boolean mIsShowTwitchUser) {
        super(context);
        this.chatDataArrayList = chatDataArrayList;
        this.myUserNo = myUserNo;
        mHandler = StaticHandlerFactory.create(newHandler);
        mIsShowYoutube = mIsShowYoutubeUser;
        mIsShowTwitch = mIsShowTwitchUser;
        init();
    }

    /**
     * Must be called after construction so the views exist. A null listener returns early and
     * leaves any earlier listeners in place.
     */
    public void setOnMenuClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (this.onClickListener == null) return;
        if (btnClose != null) this.btnClose.setOnClickListener(onClickListener);
        if (adapter != null) adapter.setOnClickListener(onClickListener);
        if (mViewUserCntContainer != null)
            mViewUserCntContainer.setOnClickListener(onClickListener);
    }

    public WindowManager.LayoutParams getWmLayoutParams() {
        return wmLayoutParams;
    }

    /**
     * Sizes the window to its content, so its size follows mRootView's layout params. The window
     * type depends on the Android version in the same way as the settings popup.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {

        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        return new WindowManager.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                type,
                FLAG_LAYOUT_PARAMS_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    private void init() {
        inflate(getContext(), R.layout.aot_livechat_all_view, this);

        setBackgroundResource(android.R.color.transparent);
        // The card whose LayoutParams width and height are changed in place by the resize handle
        // and the fold button.
        mRootView = (ConstraintLayout) findViewById(R.id.cardview);

        mIsAutoScroll = true;
        wmLayoutParams = getWindowLayoutParams();

        // With top-centre gravity, x is an offset from the horizontal centre and y from the top.
        // The window starts one action bar height down.
        wmLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wmLayoutParams.y = getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_default_height);

        layoutBody = (RelativeLayout) findViewById(R.id.layout_aot_chat_list_body);
        btnClose = findViewById(R.id.btn_aot_close);

        mViewUserCntContainer = findViewById(R.id.aot_livechat_all_view_btn_user);
        mYoutubeIcon = findViewById(R.id.aot_livechat_all_view_youtube_user_icon);
        mYoutubeCount = (TextView) findViewById(R.id.aot_livechat_all_view_youtube_user_count);

        mTwitchIcon = findViewById(R.id.aot_livechat_all_view_twitch_user_icon);
        mTwitchCount = (TextView) findViewById(R.id.aot_livechat_all_view_twitch_user_count);

        if (mIsShowYoutube) {
            mYoutubeIcon.setVisibility(View.VISIBLE);
            mYoutubeCount.setVisibility(View.VISIBLE);
        }

        if (mIsShowTwitch) {
            mTwitchIcon.setVisibility(View.VISIBLE);
            mTwitchCount.setVisibility(View.VISIBLE);
        }

        // On each move, the finger's offset from the down position is added to the card's current
        // size, and the result is clamped to the width and small-height minimums. Example: height
        // 300 with down at y=10 and a move to y=40 gives 330. A negative layout value such as
        // WRAP_CONTENT falls below the minimum and is clamped to it.
        findViewById(R.id.aot_livechat_all_view_stretch).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = x;
                        mStartY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int currentHeight = mRootView.getLayoutParams().height;
                        int currentWidth = mRootView.getLayoutParams().width;

                        int minWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_width_min);
                        int minHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_height_small);

                        int height = currentHeight + (y - mStartY);
                        int width = currentWidth + (x - mStartX);

                        if (height < minHeight) height = minHeight;
                        if (width < minWidth) width = minWidth;

                        mRootView.getLayoutParams().height = height;
                        mRootView.getLayoutParams().width = width;
                        mRootView.requestLayout();
                        break;
                    case MotionEvent.ACTION_UP:
                        mStartX = 0;
                        mStartY = 0;
                        break;
                }
                return false;
            }
        });

        // Each tap moves SMALL to NORMAL, NORMAL to BIG and BIG back to SMALL. The tag starts at
        // SMALL, so the first tap sets the normal height.
        View foldCheckBox = findViewById(R.id.chkbox_aot_chat_list_fold);
        foldCheckBox.setTag(CHAT_SIZE.SMALL);
        foldCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = (int) v.getTag();

                switch (size) {
                    case CHAT_SIZE.BIG:
                        mRootView.getLayoutParams().height = getContext().getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_height_small);
                        size = CHAT_SIZE.SMALL;
                        break;

                    case CHAT_SIZE.SMALL:
                        mRootView.getLayoutParams().height = getContext().getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_height_normal);
                        size = CHAT_SIZE.NORMAL;
                        break;

                    case CHAT_SIZE.NORMAL:
                        mRootView.getLayoutParams().height = getContext().getResources().getDimensionPixelOffset(R.dimen.ui_aot_chatlist_height_big);
                        size = CHAT_SIZE.BIG;
                        break;
                }

                v.setTag(size);
                mRootView.requestLayout();
            }
        });

        // stackFromEnd makes the rows fill from the bottom, so a short chat sits against the
        // bottom edge.
        mLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.setStackFromEnd(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        adapter = new LiveChatRecyclerViewAdapter(getContext(), chatDataArrayList, LiveChatRecyclerViewAdapter.TYPE.WATCHER, myUserNo);
        // Stable ids let the adapter keep track of rows across the frequent notifyDataSetChanged
        // calls.
        adapter.setHasStableIds(true);
        adapter.setCurrentVideoInfo(null);

        recyclerView.setAdapter(adapter);

        if (this.onItemClick != null) {
            ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this.onItemClick);
        }

        // The jump-to-bottom button starts fully transparent and only fades in while the user
        // drags the list.
        mFabActionChatForceBottom = (AppCompatImageView) findViewById(R.id.fab_chat_force_bottom);
        mFabActionChatForceBottom.setAlpha(0f);
        mFabActionChatForceBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToLastPos();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mRecyclerViewState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollQuickForceBottom(dx, dy);
            }
        });

        // Down and move turn auto-scroll off so arriving messages do not pull the list away from
        // the user. On release it turns back on only if the last visible row is within two of the
        // end. With 50 items, position 48 gives 51 > 50 (on) and 47 gives 50 > 50 (off). An empty
        // list reports -1, and -1 + 3 > 0 turns it on. Returning false leaves normal scrolling
        // intact.
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mLayoutManager != null && adapter != null) {
                            int lastCompletelyPosition = mLayoutManager.findLastVisibleItemPosition();
                            int listTotalSize = adapter.getItemCount();

                            if (lastCompletelyPosition >= listTotalSize) {
                                lastCompletelyPosition = listTotalSize - 1;
                            }
                            mIsAutoScroll = lastCompletelyPosition + 3 > listTotalSize;
                        }

                        if (mIsAutoScroll) {
                            scrollToLastPos();
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        mIsAutoScroll = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mIsAutoScroll = false;
                        break;
                }
                return false;
            }
        });

        // Dragging the top strip moves the whole window; see onMoveTouchListener.
        findViewById(R.id.aot_livechat_all_view_top_background).setOnTouchListener(onMoveTouchListener);
    }

    /**
     * Adds the window, then reads the default display size. It then queues a counter refresh so
     * values set before showing appear. Any failure is logged, not thrown.
     */
    public void show(WindowManager windowManager) {
        if (windowManager == null) return;

        try {
            this.windowManager = windowManager;
            this.windowManager.addView(this, wmLayoutParams);
            Display display = this.windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
            this.mHandler.sendEmptyMessage(HANDLER_REFRESH_USER_CNT);
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    /**
     * Only IllegalArgumentException, which is raised when the view is not attached, is caught
     * here.
     */
    public void hide() {
        try {
            if (this.windowManager != null) {
                this.windowManager.removeViewImmediate(this);
            }
        } catch (IllegalArgumentException e) {
            // donothing
        }
    }

    /**
     * Posts a list refresh only when the adapter has items; the handler then decides whether to
     * follow the bottom.
     */
    public void refresh() {
        if (this.adapter != null && this.adapter.getItemCount() > 0) {
            Message m = new Message();
            m.what = HANDLER_REFRESH_LIST_ADD_CONTENT;
            mHandler.sendMessage(m);
        }
    }

    /**
     * Both branches post the scroll message. Only the non-delayed branch also turns auto-scroll
     * back on, so a delayed call does nothing while the user has scrolled away.
     */
    public void scrollToLastPos(boolean delayed) {
        if (delayed) mHandler.sendEmptyMessage(HANDLER_LIST_SCROLL_LAST_POS);
        else scrollToLastPos();
    }

    public void scrollToLastPos() {
        mIsAutoScroll = true;
        mHandler.sendEmptyMessage(HANDLER_LIST_SCROLL_LAST_POS);
    }

    /**
     * Stores the counter texts and applies them through the handler.
     */
    public void setWatchUser(String youtube, String twitch) {
        mYoutubeUserCnt = youtube;
        mTwitchUserCnt = twitch;
        mHandler.sendEmptyMessage(HANDLER_REFRESH_USER_CNT);
    }

    public void setGiftUserCnt(int listCount, int totalCount) {
        giftUserCnt = listCount;
        giftCandyCnt = totalCount;
        mHandler.sendEmptyMessage(HANDLER_REFRESH_USER_CNT);
    }

    /**
     * Moves the window by the finger's raw screen offset from the down point, added to the window
     * position saved at down. Example: y saved as 56 and the finger moved from raw 400 to 420
     * gives y=76. The window is only updated once it has moved more than 10 px from its start.
     * isMove then makes ACTION_UP return true, so a drag is not also handled as a tap.
     */
    private View.OnTouchListener onMoveTouchListener = new View.OnTouchListener() {
        private final float DEFAULT_SAFE_CLICK_VALUE = 10f;
        private float initWmX, initWmY, initTouchX, initTouchY;
        private boolean isMove = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    initWmX = wmLayoutParams.x;
                    initWmY = wmLayoutParams.y;
                    initTouchX = event.getRawX();
                    initTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) (initWmX + (event.getRawX() - initTouchX));
                    int y = (int) (initWmY + (event.getRawY() - initTouchY));

                    wmLayoutParams.x = x;
                    wmLayoutParams.y = y;

                    if (Math.abs(initWmX - wmLayoutParams.x) > DEFAULT_SAFE_CLICK_VALUE
                            || Math.abs(initWmY - wmLayoutParams.y) > DEFAULT_SAFE_CLICK_VALUE) {

                        isMove = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (windowManager != null) {
                                        windowManager.updateViewLayout(AotLiveChatAllView.this, wmLayoutParams);
                                    }
                                } catch (Exception e) {
                                    LogUtils.d(TAG, e.toString());
                                }
                            }
                        });
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    return isMove ? true : false;
                default:
                    return false;
            }
            return false;
        }
    };

    /**
     * While the user drags, the jump button slides up 30dp and fades in over 100 ms. Auto-scroll
     * is then recomputed on every scroll, including programmatic ones. With 50 items, a last
     * visible position of 49 gives 51 > 50, so auto-scroll turns on and the button slides back and
     * fades out. Position 48 gives 50 > 50, so auto-scroll stays off.
     */
    private void scrollQuickForceBottom(int dx, int dy) {
        if (mRecyclerViewState == RecyclerView.SCROLL_STATE_DRAGGING) {
            int dp = 30;
            float animFrom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

            float animValue = animFrom * -1;
            mFabActionChatForceBottom.animate()
                    .translationY(animValue)
                    .alpha(1.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }

        mIsAutoScroll = (mLayoutManager.findLastVisibleItemPosition() + 2) > adapter.getItemCount();
        if (mIsAutoScroll) {
            mFabActionChatForceBottom.animate()
                    .translationY(0)
                    .alpha(0.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }
    }

    /**
     * Exposes the adapter, which is built in init() and reads the caller's chat list.
     */
    public LiveChatRecyclerViewAdapter getAdapter() {
        return this.adapter;
    }
}
