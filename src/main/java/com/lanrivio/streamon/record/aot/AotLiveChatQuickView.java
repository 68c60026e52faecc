/*
 * Shows the most recent chat messages (3 by default) in a floating overlay at the top-right, and
 * each message expires about three seconds after it arrives. showMsg posts an insert message that
 * stamps the chat with the current time and appends it, or replaces the single item when the limit
 * is 1. A REMOVE tick started by show() repeats every second while the overlay is shown. Each tick
 * trims the oldest item over the limit, drops items older than 3000 ms, and hides the list when
 * none remain. show() and hide() attach and detach the view through the WindowManager, and
 * setMaxSizeShowChat resets the list.
 */
package com.lanrivio.streamon.record.aot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.adapter.LiveChatRecyclerViewAdapter;
import com.lanrivio.streamon.adapter.WrapContentLinearLayoutManager;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;

import java.util.ArrayList;

/**
 * 실시간 채팅 -> 간략히 보는 뷰
 * */
public class AotLiveChatQuickView extends FrameLayout {

    private final static String TAG = "GGOMA_TAG_" +  AotLiveChatQuickView.class.getSimpleName();
    private static final int HANDLER_REMOVE_CHAT = 3000;
    private static final int HANDLER_INSERT_CHAT = 3001;
    /**
     * Only scrollToLastPos sends this code.
     */
    private static final int HANDLER_SCROLL_LAST_POS = 3002;

    private Context mContext;
    private RecyclerView recyclerView;
    private LiveChatRecyclerViewAdapter mAdapter;
    private WindowManager.LayoutParams wmLayoutParams;
    private WindowManager windowManager;

    /**
     * FLAG_LAYOUT_IN_SCREEN places the window relative to the full screen, which is why init pads
     * the top by the status bar height.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN
            = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    private static final int DEFUALT_MAX_SIZE_SHOW_CHAT = 3;                        //기본적으로 한번에 몇개의 채팅을 보여줄지..

    private AotManager mAotManager;
    private Handler mHandler;
    private int mMaxSizeShowChat = DEFUALT_MAX_SIZE_SHOW_CHAT;
    private boolean mIsShowing = false;

    /**
     * init() runs before mContext is assigned, so it relies only on getContext(); newHandler is
     * already initialized when it is wrapped.
     */
    public AotLiveChatQuickView(Context mContext, AotManager mAotManager, Handler handler) {
        super(mContext);
        init();
        this.mContext = mContext;
        this.mAotManager = mAotManager;
        this.mHandler = StaticHandlerFactory.create(newHandler);

    }

    private void init() {
        inflate(getContext(), R.layout.aot_livechat_quick_view, this);

        //채팅목록 어댑터 Set
        mAdapter = new LiveChatRecyclerViewAdapter(getContext(), LiveChatRecyclerViewAdapter.TYPE.CASTER);
        mAdapter.setCurrentVideoInfo(null);
        mAdapter.setHasStableIds(true);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setItemAnimator(null);
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.getItemAnimator().setAddDuration(0);
            recyclerView.getItemAnimator().setRemoveDuration(0);
            recyclerView.getItemAnimator().setChangeDuration(0);
        }


        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);


        //상태바 높이만큼 빼준다.
        int statusBarHeight = 0;
        // Looks up the platform status_bar_height dimension. If it is not found, the id is 0 and
        // the top padding stays 0.
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        this.setPadding(0, statusBarHeight, 0, 0);


        //윈도우위치 조절
        wmLayoutParams = getWindowLayoutParams();
        // Anchors the overlay to the top-right corner.
        wmLayoutParams.gravity = Gravity.TOP | Gravity.END;

        mIsShowing = false;
    }

    /************************************************
     * 채팅창 설정
     ***********************************************/
    private WindowManager.LayoutParams getWindowLayoutParams(){
        int layoutParamsType;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                FLAG_LAYOUT_PARAMS_IN_SCREEN,
                PixelFormat.TRANSPARENT);
    }


    /**
     * Same guard and rollback as the event view: the first tick runs after 2000 ms, and a failed
     * addView resets the flag and the pending tick.
     */
    @SuppressLint({"WrongConstant"})
    public void show(WindowManager windowManager) {
        if (mIsShowing) return;
        if (windowManager==null) return;

        mIsShowing = true;
        try {
            mHandler.sendEmptyMessageDelayed(HANDLER_REMOVE_CHAT, 2000);
            this.windowManager = windowManager;
            windowManager.addView(this, wmLayoutParams);
        }catch (Exception e){
            LogUtils.d(TAG, e.toString());
            mIsShowing = false;
            mHandler.removeMessages(HANDLER_REMOVE_CHAT);
        }
    }

    /**
     * Pending ticks are not removed here. The next tick still runs, but it does not reschedule
     * because mIsShowing is false. The adapter items stay in place.
     */
    public void hide(){
        if (!mIsShowing) {
            return;
        }
        mIsShowing = false;
        try {
            if(windowManager != null){
                windowManager.removeViewImmediate(this);
            }
        }catch (Exception e){
            LogUtils.d(TAG, e.toString());
        }
    }

    /**********************************************
     * 채팅 데이터 추가
     **********************************************/
    public void showMsg(LiveChatData chat) {
        // If the setter has made the limit 0 or less, incoming messages are dropped.
        if (mMaxSizeShowChat > 0) {
            try {
                setChatVisibility(View.VISIBLE);
                Message message = mHandler.obtainMessage(HANDLER_INSERT_CHAT, chat);
                mHandler.sendMessage(message);
            } catch (Exception e) {
                LogUtils.n(TAG, e.toString());
            }
        }
    }


    /**********************************************
     * 채팅 메시지 처리
     **********************************************/
    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_REMOVE_CHAT:
                    // Only one item over the limit is trimmed per tick.
                    if (mAdapter.getItemCount() > mMaxSizeShowChat) {
                        mAdapter.removeItem(0);
                    }
                    long curDate = System.currentTimeMillis();
                    // A snapshot is iterated while the adapter itself is modified.
                    ArrayList items = (ArrayList) mAdapter.getItems().clone();
                    // 뒤에서부터 삭제해야 앞쪽 인덱스가 밀리지 않는다
                    for (int i = items.size() - 1; i >= 0; i--) {
                        LiveChatData chat = (LiveChatData) items.get(i);
                        long messageDate =  chat.getDate();
                        // Example: a chat stamped at 10000 and checked at 13001 gives 3001 > 3000,
                        // so it is removed. With 1 s ticks, each chat lives about 3 to 4 seconds.
                        if (curDate - messageDate > 3000) {
                            mAdapter.removeItem(i);
                        }
                    }
                    items.clear();

                    // The loop continues only while the overlay is shown.
                    if (mIsShowing) {
                        mHandler.sendEmptyMessageDelayed(HANDLER_REMOVE_CHAT, 1000);
                    }

                    //채팅 모두 삭제되면
                    if (mAdapter.getItems().size() <=0 ){
                        setChatVisibility(View.GONE);
                    }

                    break;

                case HANDLER_INSERT_CHAT:
                    if(msg.obj == null) return;
                    LiveChatData chat = (LiveChatData) msg.obj;
                    if(chat == null) return;

                    long currentTime = System.currentTimeMillis();
                    int count = mAdapter.getItemCount();
                    // Unlike the event view, the date is always overwritten, so expiry counts from
                    // when the chat arrives here.
                    chat.setDate(currentTime);
                    // With a limit of 1, the single row is updated in place instead of growing the
                    // list.
                    if (mMaxSizeShowChat == 1){
                        if (count < 1) {
                            mAdapter.addItem(chat);
                        } else {
                            mAdapter.setItem(count - 1, chat);
                        }
                    }else{
                        mAdapter.addItem(chat);
                    }

                    // count is the size before the add. With a limit of 3 and count 3, the list
                    // becomes 4 and is not trimmed here; the next REMOVE tick trims it. With count
                    // 4 it becomes 5 and is trimmed back to 4.
                    if (count > mMaxSizeShowChat) {
                        mAdapter.removeItem(0);
                    }
                    break;

                case HANDLER_SCROLL_LAST_POS:    //마지막 채팅 위치로 스크롤
                    // The list scrolls only when it has at least two items, since position 0 is
                    // already at the top.
                    int scrollPos = 0;
                    if(mAdapter != null && mAdapter.getItemCount() > 0 ) {
                        scrollPos = mAdapter.getItemCount() - 1;
                    }
                    if (recyclerView != null && scrollPos > 0) {
                        recyclerView.scrollToPosition(scrollPos);
                    }

                    break;
            }
        }
    };

    public int getMaxSizeShowChat() {
        return mMaxSizeShowChat;
    }

    /**
     * Clearing the adapter means the new limit takes effect from the next inserted chat.
     */
    public void setMaxSizeShowChat(int maxSizeShowChat) {
        this.mMaxSizeShowChat = maxSizeShowChat;
        mAdapter.clear();
        setChatVisibility(View.GONE);
    }

    //마지막 위치로 스크롤 요청
    private void scrollToLastPos() {
        // Repeated requests are merged into one pending scroll.
        mHandler.removeMessages(HANDLER_SCROLL_LAST_POS);
        mHandler.sendEmptyMessage(HANDLER_SCROLL_LAST_POS);
    }

    //리스트 상태변경
    private void setChatVisibility(int visible) {

        // The view is changed on the main thread, so this works when called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(visible);
            }
        });
    }

}
