/*
 * Shows queued live chat and gift events one at a time in a floating overlay window, each held for
 * a time that depends on its type. showMsg posts an insert message, and the handler appends the
 * event to mLiveChatList while the overlay is showing, up to 300 entries. A remove message that
 * reschedules itself takes the oldest queued event into adapter slot 0, plays speech or a bell for
 * gifts and super chats, and schedules the next rotation. show() adds the view to the
 * WindowManager and starts that loop; hide() removes the view, empties the queue and cancels the
 * pending rotation.
 */
package com.lanrivio.streamon.record.aot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.adapter.LiveChatRecyclerViewAdapter;
import com.lanrivio.streamon.adapter.WrapContentLinearLayoutManager;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;
import com.lanrivio.streamon.util.TextToSpeechHelper;
import com.lanrivio.streamon.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 화면에 출력 되는 채팅 / 별풍선 목록 및 TTS
 * */
public class AotLiveChatQuickEventView extends FrameLayout {

    private final static String TAG = "GGOMA_TAG_" +  AotLiveChatQuickView.class.getSimpleName();
    /**
     * Handler message codes: REMOVE drives the timed rotation of the displayed event, and INSERT
     * queues a new event.
     */
    private static final int HANDLER_REMOVE_CHAT = 2000;
    private static final int HANDLER_INSERT_CHAT = 2001;

    private Context mContext;
    private RecyclerView recyclerView;
    private LiveChatRecyclerViewAdapter mAdapter;
    private WindowManager.LayoutParams wmLayoutParams;
    private WindowManager windowManager;

    /**
     * The overlay never takes focus or touches, so input passes through to whatever is underneath.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN
            = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    /**
     * There is no setter in this class, so this stays 1 and the check in showMsg always passes.
     */
    private static final int DEFUALT_MAX_SIZE_SHOW_CHAT = 1;                        //기본적으로 한번에 몇개의 채팅을 보여줄지..

    private AotManager mAotManager;
    private Handler mHandler;
    private int mMaxSizeShowChat = DEFUALT_MAX_SIZE_SHOW_CHAT;
    private boolean mIsShowing = false;
    /**
     * Read by the handler only for gift events, to decide whether the gift message is spoken.
     */
    private boolean mIsEnableTTSOutput = true;
    /**
     * FIFO of pending events. INSERT appends to it, each REMOVE tick takes from index 0, and it is
     * emptied in hide().
     */
    List<LiveChatData> mLiveChatList = new ArrayList<>();

    /**
     * Field initializers run before the constructor body, so newHandler is already set when it is
     * wrapped here.
     */
    public AotLiveChatQuickEventView(Context context, AotManager mAotManager, Handler handler) {
        super(context);
        mContext = context;
        this.mAotManager = mAotManager;
        this.mHandler = StaticHandlerFactory.create(newHandler);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.aot_livechat_quick_view, this);
        this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        this.setPadding(10, 10, 0, 0);

        //채팅목록 어댑터 Set
        mAdapter = new LiveChatRecyclerViewAdapter(getContext(), LiveChatRecyclerViewAdapter.TYPE.CASTER_EVENT);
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


        //채팅 목록 사이즈 고정
        int refValue = (int)DeviceUtils.getSize(getContext()).x/2;

        // 가로형 모드에서는 화면 넓이의 절반인데 1/3 비율로 변경
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            refValue = (int)DeviceUtils.getSize(getContext()).x/3;
        }

        // The width is fixed and the height wraps, so the overlay grows only vertically with the
        // shown item.
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(refValue, FrameLayout.LayoutParams.WRAP_CONTENT));

        //채팅 Out / In
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);


        //윈도우위치 조절
        wmLayoutParams = getWindowLayoutParams();
        // Anchors the overlay window to the top-left corner of the screen.
        wmLayoutParams.gravity = Gravity.TOP | Gravity.START;

        mIsShowing = false;
        mIsEnableTTSOutput = true;
        mLiveChatList.clear();
    }

    /************************************************
     * 채팅창 설정
     ***********************************************/
    private WindowManager.LayoutParams getWindowLayoutParams(){
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older releases
        // fall back to TYPE_SYSTEM_OVERLAY.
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
     * The mIsShowing guard stops a second call from adding the view twice or starting a second
     * rotation loop. The first tick runs after 2000 ms. If addView throws, the flag and the
     * pending tick are rolled back so a later show() can try again.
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
     * Removing the REMOVE messages stops the rotation loop. The adapter keeps its item until the
     * next show(), whose first tick clears it because the queue is empty.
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
            mLiveChatList.clear();
            mHandler.removeMessages(HANDLER_REMOVE_CHAT);
        }catch (Exception e){
            LogUtils.d(TAG, e.toString());
        }
    }

    /**********************************************
     * 채팅 데이터 추가
     **********************************************/
    public void showMsg(LiveChatData chat) {
        if (mMaxSizeShowChat > 0) {
            try {
                // Posted to the main looper, so the list becomes visible before or around the time
                // the insert is handled.
                setChatVisibility(View.VISIBLE);

                // The event travels as msg.obj and is queued on the handler's thread, not the
                // caller's.
                Message message = mHandler.obtainMessage(HANDLER_INSERT_CHAT, chat);
                mHandler.sendMessage(message);
            } catch (Exception e) {
                LogUtils.n(TAG, e.toString());
            }
        }
    }
    
    // TTS 출력여부 설정
    public void setEnableTTSOutput(boolean enable) {
        mIsEnableTTSOutput = enable;
    }


    /**********************************************
     * 별풍선 메시지 처리
     **********************************************/
    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
            LiveChatData chat;
            // Hold time in ms for types not listed in the switch below, such as plain chat.
            int delayTime = 1000;

            switch (msg.what) {
                case HANDLER_REMOVE_CHAT:
                    // Queue empty: clear the shown item, hide the list once the adapter is empty,
                    // and poll again in 1 s.
                    if (mLiveChatList.size() <= 0) {
                        if (mAdapter.getItemCount() > 0) {
                            mAdapter.clear();
                            if (mAdapter.getItems().size() <= 0) {
                                setChatVisibility(View.GONE);
                            }
                        }
                        mHandler.sendEmptyMessageDelayed(HANDLER_REMOVE_CHAT, 1000);
                        return;
                    }

                    // Slot 0 is replaced instead of appended to, so the adapter holds one item at
                    // most.
                    chat = mLiveChatList.remove(0);
                    if (mAdapter.getItemCount() == 0) {
                        mAdapter.addItem(chat);
                    } else {
                        mAdapter.setItem(0, chat);
                    }

                    // 사운드 출력
                    if (mIsShowing && chat.getType() == LiveChatData.TYPE.GIFT) {
                        if (mIsEnableTTSOutput) {
                            TextToSpeechHelper.speak(mContext, chat.getGiftCandyMsg());
                        }
                        if(chat.getGiftCnt() >= 1000) {
                            UIUtils.playBellSound(mContext);
                        }
                    }

                    // 사운드 출력
                    if (mIsShowing && chat.getType() == LiveChatData.TYPE.CHAT_SUPER_YOUTUBE) {
                        UIUtils.playBellSound(mContext);
                    }

                    // 타입별 노출 유지 시간
                    switch (chat.getType()) {
                        case LiveChatData.TYPE.YTSUBSCRIBE:
                        case LiveChatData.TYPE.YTLIKE:
                            delayTime = 2000;
                            break;

                        case LiveChatData.TYPE.CHAT_SUPER_YOUTUBE:
                            delayTime = 5000;
                            break;

                        case LiveChatData.TYPE.GIFT: //별풍선!
                            delayTime = 7000;
                            break;
                    }
                    mHandler.sendEmptyMessageDelayed(HANDLER_REMOVE_CHAT, delayTime);
                    break;

                case HANDLER_INSERT_CHAT:
                    // Null payloads are ignored, and no rotation tick is scheduled from here.
                    if(msg.obj == null) return;
                    chat = (LiveChatData) msg.obj;
                    if(chat == null) return;

                    long currentTime = System.currentTimeMillis();
                    // Only events without a positive date are stamped, and this happens before the
                    // showing check, so even dropped events get a date.
                    if (chat.getDate() <= 0) {
                        chat.setDate(currentTime);
                    }

                    // Events that arrive while the overlay is hidden are discarded, not kept for
                    // later.
                    if (!mIsShowing) return;

                    // When 300 events are waiting, new ones are dropped until ticks drain the
                    // queue.
                    if (mLiveChatList.size() < 300)
                        mLiveChatList.add(chat);
                    break;
            }
        }
    };

    //리스트 상태변경
    private void setChatVisibility(int visible) {

        // Visibility is changed on the main thread, so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(visible);
            }
        });
    }

}
