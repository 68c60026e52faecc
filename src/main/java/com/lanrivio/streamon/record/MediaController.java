/*
 * Connects a GGomaMediaService to an on-screen overlay (AotManager) and to a chat client, turning
 * service events and chat traffic into overlay updates. The constructor registers one listener
 * with the service. AOT event 1002 builds the overlay. Broadcast event 3003 takes the chat client
 * from the service, installs the chat listener and connects. Each incoming chat event is reshaped
 * into a JSONObject and passed to showChatEvent, which parses it, stores it in the overlay's list,
 * shows it and may speak it. The shared fields aotManager and mChatClient appear and disappear
 * with these events, so nearly every path checks them for null first.
 */
package com.lanrivio.streamon.record;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.net.GHttpClientResponseParser;
import com.lanrivio.streamon.record.aot.AotManager;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;
import com.lanrivio.streamon.util.TextToSpeechHelper;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import lab.ggoma.chat.GGomaChatClient;
import lab.ggoma.chat.GGomaChatStatusStore;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.utils.GGomaBroadCastHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the service, overlay and chat client references for one media service and forwards the
 * service's callbacks to them.
 */
public class MediaController {

    private static final String TAG = "GGOMA_TAG_" + MediaController.class.getSimpleName();

    private Context context = null;
    /**
     * Null until AOT event 1002 runs createAotManager. Set back to null when AOT event 1003
     * arrives with closeChat true, so callers test it before use.
     */
    private AotManager aotManager = null;
    /**
     * Assigned only on broadcast event 3003. Until then it is null, which is why stopLive and the
     * 3109 relay check it.
     */
    private GGomaChatClient mChatClient = null;

    /**
     * Its IStaticHandler ignores messages, so this class only posts Runnables through it. The same
     * handler is also passed to the AotManager constructor.
     */
    private Handler mHandler = null;

    /**
     * Read from tray preferences when the overlay is first created. showChatEvent compares each
     * sender with it to skip popups for the user's own messages.
     */
    private String mOwerUserNo = ""; // 자기 자신의 아이디 활성화된 사용자 아이디

    /**
     * Also serves as the Context, since the constructor assigns the same object to both fields.
     */
    private GGomaMediaService service = null;

    /**
     * The handler is created before init() because the listener that init() registers posts work
     * to mHandler, for example on AOT event 1002.
     */
    public MediaController(GGomaMediaService service) {
        this.service = service;
        this.context = service;
        mHandler = StaticHandlerFactory.create(newHandler);
        init();
    }

    /**
     * Forwards the picked-photo Intent to the overlay. It is silently ignored until the overlay
     * exists.
     */
    public void pickPhoto(Intent data){
        if(aotManager == null){
            return;
        }
        aotManager.pickPhoto(data);
    }

    /**
     * The constructor calls this. With a null service, no listener is registered and no event will
     * ever reach this class.
     */
    public void init(){
        if(null != service){
            mediaServiceInterface();
        }
    }

    /**
     * Runs both after the overlay is built (event 1002) and when chat connects (CONT). It does
     * nothing when PermissionUtils.requestOverlayDrawPermission returns false or there is no
     * overlay yet.
     */
    private void initChatMsgView(){
        if(!PermissionUtils.requestOverlayDrawPermission(service))
            return;

        if(aotManager != null){
            aotManager.initChatMsgView();
        }
    }


    /**
     * Common sink for chat-derived events: parse into LiveChatData, append to the overlay list,
     * then refresh the list view or show a popup, and speak plain chat. It returns with no effect
     * on a null payload or when there is no overlay.
     */
    private void showChatEvent(final JSONObject payload, final int iCmd){
        if (payload == null)
            return;

        if(aotManager == null){
            return;
        }
        // Gift payloads pass only with result.code 200. A payload with no result keeps code -1,
        // and a result without code gives optInt 0, so both are dropped. The ITEM candy branch
        // builds result.code = 200 itself so its gifts pass.
        if (iCmd == LiveChatData.TYPE.GIFT){
            LogUtils.n(TAG,"onGiftPointEvent : "+payload.toString());

            int code = -1;
            JSONObject result = payload.optJSONObject("result");
            if(result != null){
                code = result.optInt("code");
                result.optString("message");

            }
            if (code != 200){
                return;
            }
        }

        // The parser may return null, and such payloads are dropped here.
        LiveChatData chatData = GHttpClientResponseParser.parseLiveChatData(service,payload, iCmd);
        if(chatData == null){
            return;
        }
        // Entries without a user number are dropped, except CHAT_BOT entries, which are kept even
        // without a sender.
        if(TextUtils.isEmpty(chatData.getUserNo()) && chatData.getType() != LiveChatData.TYPE.CHAT_BOT)
            return;

        // Every entry that reaches this point is stored in the list, whether or not a popup is
        // shown below.
        aotManager.addChatDataList(chatData);
        // While the full list is showing, the list is refreshed rather than showing a popup. If
        // the list is null, only a super chat reacts, by playing the bell sound.
        if(aotManager.isShownAllChatList()){
            if(aotManager.getLiveChatDataArrayList() != null){
                aotManager.refreshChatList();
            }else if(chatData.getType() == LiveChatData.TYPE.CHAT_SUPER_YOUTUBE)
                UIUtils.playBellSound(service);
        }

        try{
            if(null != mChatClient)
                Integer.parseInt(mChatClient.getChatStatusStore().getUserCount());
        }catch (Exception ex){

        }

        // Popups appear only when the full list is hidden and chat is not frozen, and never for
        // the user's own messages. Gift, like, subscribe and super-chat commands use the event
        // view; every other type uses the plain message view.
        if(!aotManager.isShownAllChatList() && !aotManager.isFrozenChat()){
            if(!TextUtils.equals(chatData.getUserNo(), mOwerUserNo)){
                if (iCmd == LiveChatData.TYPE.GIFT || iCmd == LiveChatData.TYPE.YTLIKE || iCmd == LiveChatData.TYPE.YTSUBSCRIBE || iCmd == LiveChatData.TYPE.CHAT_SUPER_YOUTUBE) {
                    aotManager.showChatMsgEventView(chatData);
                } else
                    aotManager.showChatMsgView(chatData);
            }
        }

        // 채팅이면
        if( iCmd == LiveChatData.TYPE.CHAT || iCmd == LiveChatData.TYPE.CHAT_YOUTUBE || iCmd == LiveChatData.TYPE.CHAT_TWITCH ) {
            // Speaks only plain, youtube or twitch chat, and only if the overlay enables TTS and
            // TextToSpeechHelper is initialised. Broadcast event 3001 initialises it and stopLive
            // shuts it down.
            if (aotManager.IsEnableTTS() && TextToSpeechHelper.isInit())
                TextToSpeechHelper.speak(context, chatData.getMsg());
        }
    }

    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor hands it to StaticHandlerFactory. Its empty handleMessage means sent messages
     * have no effect here.
     */
    private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * If an overlay already exists, this only shows its menu with bYN. Otherwise it reads the user
     * number, builds the overlay with the service's window manager, the shared handler and that
     * number, and clears its list. It then installs the settings callback and shows the menu.
     */
    private void createAotManager(final boolean bYN) {
        LogUtils.n(TAG, "AotManager Create!");

        if(aotManager != null){
            aotManager.showMenuView(bYN);
            return;
        }

        // 사용자 아이디정보
        mOwerUserNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NO");

        aotManager = new AotManager(service, service.getWindowManager(), mHandler, mOwerUserNo);
        aotManager.clearChatDataList();
        // Only the confirm button of the live-setting popup is handled: it asks the service to
        // create the broadcast and then hides the popup. Other view ids are ignored.
        aotManager.setCallback(new AotManager.Callback() {
            @Override
            public void onClickSettingLiveButton(View view) {
                int viewId = view.getId();
                if (viewId == R.id.v_streaming_setting_confirm) {
                    service.broadCastCreateEvent();
                    aotManager.hideLiveSettingPopupView();
                }
            }
        });
        if(aotManager != null){
            aotManager.showMenuView(bYN);
        }
    }

    /**
     * 방송 정지시 처리
     */
    private synchronized void stopLive(){
        // Teardown runs 500 ms later on mHandler. synchronized guards only the posting; run()
        // executes later without the lock. Order inside: hide overlay parts and stop the live
        // timer, disconnect chat, clear the list, then shut TTS down. aotManager is read when
        // run() executes, so if event 1003 has already nulled it, the overlay steps are skipped.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (aotManager != null) {
                    aotManager.hideProgressMenu();
                    aotManager.finishChatMsgView();
                    aotManager.hideAllChatListView();
                    aotManager.stopLiveTimer();
                }
                if (null != service && null != mChatClient) {
                    mChatClient.disconnect();
                }
                if (aotManager != null) {
                    aotManager.clearChatDataList();
                }
                TextToSpeechHelper.shutdown();
            }
        }, 500L);
    }

    /**
     * Registers one listener whose three callbacks each switch on an integer state. States not
     * listed fall through with no action.
     */
    private void mediaServiceInterface() {
        service.setMediaServiceInterface(new GGomaMediaService.IMediaService() {
            @Override
            public void onRecordEvent(int state, Object... args) {

                // For 2000, both the record start and its toast need the overlay. For 2002, the
                // failure toast appears even when there is no overlay.
                switch (state) {
                    case 2000:
                        if (aotManager != null) {
                            aotManager.startRecord();
                            UIUtils.showToast(context, R.string.toast_message_record_start);
                        }
                        break;
                    case 2001:
                        if (aotManager != null) {
                            aotManager.stopRecordTimer();
                        }
                        break;
                    case 2002:
                        if (aotManager != null) {
                            aotManager.stopRecordTimer();
                        }
                        UIUtils.showToast(service, R.string.msg_faile_record);
                        break;
                }
            }

            @Override
            public void onBroadCastEvent(int state, Object... args) {
                switch (state){
                    case 3101: {    //(내) 라이브시작 준비 진행율
                        // args[0] and args[1] must be Integers; the cast unboxes them and throws
                        // on null or any other type.
                        int idx = (int) args[0];
                        int percent = (int) args[1];
                        LogUtils.n(TAG, String.format("onLivePrepareStatus(%s/%s)", idx, percent));
                        if(aotManager != null){
                            aotManager.showProgressMenu(idx, percent);
                        }
                    }break;
                    // Both branches end without further action; the early return only leaves the
                    // callback sooner.
                    case 3100: { //방송 시작 준비 성공
                        if(aotManager == null)
                            return;
                    }break;

                    case 3000://중계서버 방송방 생성
                        if (aotManager != null) {
                            aotManager.showProgressMenu();
                        }
                        // This toast is shown whether or not the overlay exists.
                        UIUtils.showToast(context, R.string.msg_live_creating);
                        break;
                    case 3002: //중계서버 방송방 종료
                        // The toast appears at once, while stopLive's teardown runs 500 ms later.
                        stopLive();
                        UIUtils.showToast(service, R.string.toast_message_live_stop);
                        break;
                    case 3004://중계서버 방송방 생성 성공 다음 시작
                        if (aotManager != null) {
                            // Unlike event 3003, this starts the live overlay with null video data
                            // and connects no chat.
                            aotManager.startLive(null);
                            aotManager.hideProgressMenu();
                        }
                        break;
                    case 3003://중계서버 방송방 생성 성공
                        // args must hold GGomaConfig, VideoData and an Integer in that order, or
                        // the casts throw. The listener is set with chatInterface before the chat
                        // client connects, so its connect event (and the JOIN) is not missed.
                        GGomaConfig liveInfo = (GGomaConfig) args[0];
                        VideoData videoData = (VideoData)args[1];
                        final int rewardRocketCount = (Integer)args[2];
                        // Credentials come from tray preferences and the device token from
                        // DeviceUtils.getAndroidId. mChatClient is reassigned from the service
                        // each time this event arrives.
                        if(null != service){
                            String mUserNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NO");//사용자 아이디
                            String mUniqueId = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_UNIQUE_ID");
                            String Authorization = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_SESSION_KEY");

                            String mToken = DeviceUtils.getAndroidId(context,true);

                            mChatClient = service.getChatServiceConnector();
                            mChatClient.setMyInfo(mUserNo,mUniqueId,Authorization,mToken);
                            chatInterface();
                            mChatClient.connect(liveInfo.mBroadChatHost, liveInfo.mBroadChatPort, liveInfo.mBroadPostNo);
                        }
                        // The reward rocket fires 3000 ms later. It re-checks aotManager because
                        // event 1003 may have released the overlay in the meantime;
                        // rewardRocketCount is final so the Runnable can capture it.
                        if(aotManager != null){
                            aotManager.startLive(videoData);
                            aotManager.hideProgressMenu();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (aotManager != null) {
                                        aotManager.fireRewardRocket(rewardRocketCount);
                                    }
                                }
                            }, 3000);
                        }
                        break;
                    // Live is stopped first, then an error dialog is built from args[0]. Only
                    // single-button states with a non-empty guide URL get a callback that opens
                    // that page; otherwise the callback stays null. No dialog appears when the
                    // overlay is gone or the message is empty.
                    case 3108: {
                        stopLive();
                        MaterialDialog.SingleButtonCallback onClickCallback = null;
                        int iState = (int) args[0];
                        String msg = GGomaBroadCastHelper.getBroadCastAccientMessage(service, iState);
                        boolean isSingleBtn = GGomaBroadCastHelper.isBroadCastAccientSingBtn(iState);
                        String guideUrl = "";
                        if (isSingleBtn) {
                            guideUrl = GGomaBroadCastHelper.getBroadCastAccientGuideURL(iState);
                            if (!guideUrl.isEmpty()) {
                                onClickCallback = getCallbackStartYoutubeGuidelinePage(guideUrl);
                            }
                        }
                        LogUtils.v("GGOMA", "BROADCAST_ACCIDENT msg : " + msg + " isSingleBtn : " + isSingleBtn + " guideURL : " + guideUrl);
                        if (null != aotManager && !TextUtils.isEmpty(msg)) {
                            aotManager.showLiveErrorDialog(msg, onClickCallback);
                        }
                    }
                        break;
                    // Relays a user-info JSON from the service to the chat server as a RELY event.
                    // It is skipped when there is no chat client, the overlay shows chat as
                    // frozen, args[0] is not a JSONObject, userno is empty, the user is in the
                    // external block list, or the status store reports frozen.
                    case 3109: {
                        if (mChatClient == null || (aotManager != null && aotManager.isFrozenChat())) {
                            return;
                        }
                        JSONObject userInfo = null;
                        try {
                            // A cast failure is logged and ends this event without sending.
                            userInfo = (JSONObject) args[0];
                        } catch (Exception e) {
                            LogUtils.v(TAG, e.toString());
                            return;
                        }
                        if (null != userInfo) {
                            String userno = userInfo.optString("userno");
                            if (TextUtils.isEmpty(userno)) {
                                return;
                            }
                            GGomaChatStatusStore status = mChatClient.getChatStatusStore();

                            //채팅 차단된 사용자 메세지는 전송하지 않음.
                            if (status.isExistExternalChatBlockUser(userno)) {
                                return;
                            }
                            if (status.getIsFrozen()) {
                                return;
                            }
                            mChatClient.sendEvent(GGomaChatClient.EventType.RELY, userInfo);
                        }
                    }
                    break;
                    case 3001:
                        // Must run before showChatEvent can speak, since speech checks
                        // TextToSpeechHelper.isInit().
                        TextToSpeechHelper.init(context);
                        break;
                }
            }

            @Override
            public void onAOTEvent(int state, Object... args) {
                switch (state){
                    // Ignored while service.isRun() is true. Otherwise the flag is read now, and
                    // building the overlay and its chat view is posted to mHandler to run later.
                    case 1002:
                        if(null != service && service.isRun()){
                            return;
                        }
                        final boolean bYN = (boolean)args[0];
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(null == service){
                                    return;
                                }
                                createAotManager(bYN);
                                initChatMsgView();
                            }
                        });
                        break;
                    case 3110:
                        if(aotManager != null){
                            // Does nothing before the overlay is created.
                            aotManager.changeScreenMode();
                        }
                        break;
                    case 1003:
                        // Live is always stopped. Only when closeChat is true is the overlay
                        // released and nulled, so a later 1002 builds a fresh one instead of
                        // reusing it.
                        final boolean closeChat = (Boolean) args[0];
                        stopLive();
                        if(closeChat && null != aotManager){
                            aotManager.release();
                            aotManager = null;
                        }
                        break;

                }
            }
        });
    }

    /**
     * Forwards the flag to the overlay; ignored when no overlay exists.
     */
    public void checkAD(boolean bYN) {
        if (aotManager != null) {
            aotManager.checkAD(bYN);
        }
    }

    /**
     * Dereferences mChatClient, so it must run after event 3003 assigns it. All handling sits in
     * one try: any exception, such as a missing key, null user data or a failed cast, is logged
     * and ends that event.
     */
    private void chatInterface() {
        mChatClient.setInterface(new GGomaChatClient.IGGomaChatClient() {

            @Override
            public void onChatEvent(GGomaChatClient sender, GGomaChatStatusStore chatStatus, GGomaChatClient.GGomaEvent args) {
                LogUtils.d("GGOMA_TAG","onChatEvent : "+args.toString());
                try {
                    switch (args.type) {
                        // Relayed external chat: data.type is lower-cased before matching, so
                        // "YouTube" selects the youtube case. Types other than youtube,
                        // youtube_super and twitch, or a missing type (optString gives ""), are
                        // dropped. The room number is added first.
                        case RELY: {
                            if (!args.payload.has("data")) {
                                break;
                            }
                            JSONObject data = args.payload.getJSONObject("data");
                            String from = data.optString("type").toLowerCase();
                            data.putOpt("room", chatStatus.getRoomNo());
                            switch (from) {
                                case "youtube":
                                    showChatEvent(data, LiveChatData.TYPE.CHAT_YOUTUBE);
                                    break;
                                case "youtube_super":
                                    showChatEvent(data, LiveChatData.TYPE.CHAT_SUPER_YOUTUBE);
                                    break;
                                case "twitch":
                                    showChatEvent(data, LiveChatData.TYPE.CHAT_TWITCH);
                                    break;
                            }
                        }
                        break;

                        // When the screen cast is not running, the connect is ignored and no JOIN
                        // is sent. Otherwise the chat view setup is posted and JOIN is sent right
                        // away, before that posted setup runs.
                        case CONT: {
                            if (false == service.getScreenCast().isRun()) {
                                LogUtils.n(TAG, "onConnected service.getScreenCast().isRun() return");
                                return;
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    initChatMsgView();

                                }
                            });
                            mChatClient.sendEvent(GGomaChatClient.EventType.JOIN);
                        }
                        break;
                        case MESG://브로드캐스트 메세지
                            // The sender's nick and thumbnail are looked up in the status store by
                            // userno. If getUserData returns null, optString throws and the catch
                            // drops the message.
                            args.payload.putOpt("room", chatStatus.getRoomNo());
                            JSONObject userData = chatStatus.getUserData(args.payload.optString("userno"));
                            args.payload.putOpt("usernick", userData.optString("usernick"));
                            args.payload.putOpt("thumburl", userData.optString("thumburl"));
                            showChatEvent(args.payload, LiveChatData.TYPE.CHAT);
                            break;
                        case HIST://과거 브로드캐스트 메세지 리스트
                            // Past messages go through showChatEvent one by one in array order. A
                            // missing data array makes optJSONArray return null, and the loop
                            // throws into the catch.
                            JSONArray json_array = args.payload.optJSONArray("data");
                            for (int i = 0; i < json_array.length(); i++) {
                                JSONObject json_data = (JSONObject)json_array.get(i);
                                json_data.putOpt("room", chatStatus.getRoomNo());
                                showChatEvent(json_data, LiveChatData.TYPE.CHAT);
                            }
                            break;
                        // Copies the store's frozen flag into the overlay on room entry; ROOM +f
                        // and -f change it later.
                        case HELO:
                            // 방 입장 정보 수신
                            if (aotManager != null)
                                aotManager.setFrozenChat(chatStatus.getIsFrozen());
                            break;
                        // Candy gifts are rebuilt into a new object with s-prefixed sender fields
                        // and result.code 200. Known users take nick and thumbnail from the store.
                        // Unknown users are shown only when source_type equals "browser" ignoring
                        // case, using the payload's nickname and thumburl. All other candies are
                        // dropped.
                        case ITEM: {
                            String from = args.payload.optString("type");
                            switch (from) {
                                case "candy": {
                                    JSONObject data = args.payload.optJSONObject("data");
                                    JSONObject jo = new JSONObject();
                                    jo.putOpt("suserno", data.optString("userno"));
                                    JSONObject userCandy = chatStatus.getUserData(data.optString("userno"));

                                    if (userCandy != null) {
                                        jo.putOpt("susernick", userCandy.optString("usernick"));
                                        jo.putOpt("sthumburl", userCandy.optString("thumburl"));
                                        jo.putOpt("date", data.optLong("date"));
                                        jo.putOpt("count", data.optInt("count"));
                                        jo.putOpt("candy_msg", data.optString("candy_msg"));
                                        jo.putOpt("candy_voice", data.optString("candy_voice"));

                                        JSONObject resultJson = new JSONObject();
                                        resultJson.putOpt("code", 200);
                                        jo.putOpt("result", resultJson);
                                        showChatEvent(jo, LiveChatData.TYPE.GIFT);
                                    }else{
                                        if(data.has("source_type")){
                                            String sourceType = data.optString("source_type");
                                            //Brawser 에서 주는 후원 브로드캐스트 일때
                                            if(sourceType.equalsIgnoreCase("browser")){
                                                jo.putOpt("susernick", data.optString("nickname"));
                                                jo.putOpt("sthumburl", data.optString("thumburl"));
                                                jo.putOpt("date", data.optLong("date"));
                                                jo.putOpt("count", data.optInt("count"));
                                                jo.putOpt("candy_msg", data.optString("candy_msg"));
                                                jo.putOpt("candy_voice", data.optString("candy_voice"));

                                                JSONObject resultJson = new JSONObject();
                                                resultJson.putOpt("code", 200);
                                                jo.putOpt("result", resultJson);
                                                showChatEvent(jo, LiveChatData.TYPE.GIFT);
                                            }
                                        }
                                    }
                                }
                                break;
                                case "megaphone": {
                                    // Megaphone messages are hidden when the tray preference is
                                    // false; the default is true. A payload without data returns
                                    // from the whole handler rather than only leaving the switch.
                                    boolean msgVisible = TrayPreferenceUtils.getBoolean(service, "tv.streamon.preference.KEY_MEGAPHONE_MSG_VISBLE", true);
                                    LogUtils.d("GGOMA_TAG", "megaphone isVisible : "+msgVisible);
                                    if(!msgVisible)
                                        break;
                                    if (!args.payload.has("data")) {
                                        return;
                                    }
                                    JSONObject jo = args.payload.optJSONObject("data");
                                    jo.putOpt("room", chatStatus.getRoomNo());
                                    showChatEvent(jo, LiveChatData.TYPE.MEGAPHONE);
                                    break;
                                }
                            }
                            break;
                        }
                        case ADMN:
                            // A type of exactly "msg" is rewritten to "message" before parsing;
                            // other types pass through unchanged.
                            if(args.payload.has("type")){
                                if(args.payload.get("type").equals("msg")){
                                    args.payload.putOpt("type","message");
                                }
                            }
                            showChatEvent(args.payload, LiveChatData.TYPE.ADMIN);
                            break;
                        case EVNT:
                            // follow, recomm, yt_subscribe and yt_like look up the nick and
                            // thumbnail in the store by data.userno and copy them to the top-level
                            // payload. fanclub_join takes them from data itself, with badge_url as
                            // thumbnail. chat_cmd copies data.msg up. Other types are ignored.
                            String event = args.payload.optString("type");

                            switch (event) {
                                //followers
                                case "follow": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    JSONObject jo = chatStatus.getUserData(j.optString("userno"));
                                    args.payload.putOpt("usernick", jo.optString("usernick"));
                                    args.payload.putOpt("thumburl", jo.optString("thumburl"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.FOLLOW);
                                }break;

                                case "recomm": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    JSONObject jo = chatStatus.getUserData(j.optString("userno"));
                                    args.payload.putOpt("usernick", jo.optString("usernick"));
                                    args.payload.putOpt("thumburl", jo.optString("thumburl"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.RECOMMEND);
                                }
                                break;

                                case "yt_subscribe": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    JSONObject jo = chatStatus.getUserData(j.optString("userno"));
                                    args.payload.putOpt("usernick", jo.optString("usernick"));
                                    args.payload.putOpt("thumburl", jo.optString("thumburl"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.YTSUBSCRIBE);
                                }
                                break;
                                //like
                                case "yt_like": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    JSONObject jo = chatStatus.getUserData(j.optString("userno"));
                                    args.payload.putOpt("usernick", jo.optString("usernick"));
                                    args.payload.putOpt("thumburl", jo.optString("thumburl"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.YTLIKE);
                                }
                                break;
                                //팬클럽
                                case "fanclub_join": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    args.payload.putOpt("usernick", j.optString("usernick"));
                                    args.payload.putOpt("thumburl", j.optString("badge_url"));
                                    args.payload.putOpt("userno", j.optString("userno"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.FAN);
                                }break;

                                case "chat_cmd": {

                                    JSONObject j = args.payload.optJSONObject("data");
                                    args.payload.putOpt("msg", j.optString("msg"));
                                    showChatEvent(args.payload, LiveChatData.TYPE.CHAT_BOT);
                                }break;
                            }break;

                        //이벤트 - 시스템수신
                        case ROOM:{

                            // A missing or empty attr ends handling. +v and -v each build a VOTE
                            // entry; +f and -f switch the overlay's frozen state.
                            String attr = args.payload.optString("attr");
                            if(attr == null || attr.isEmpty())
                                return;

                            switch (attr) {
                                // Builds the vote entry from the room number and, when getBJInfo
                                // is not null, the BJ's userno, nick and thumbnail, with a nested
                                // voting object holding 1.
                                case "+v":{

                                    JSONObject voting = new JSONObject();
                                    voting.putOpt("room", chatStatus.getRoomNo());

                                    JSONObject bj_user = chatStatus.getBJInfo();
                                    if(bj_user != null){

                                        voting.putOpt("userno", bj_user.optString("userno"));
                                        voting.putOpt("usernick", bj_user.optString("usernick"));
                                        voting.putOpt("thumburl", bj_user.optString("thumburl"));
                                    }

                                    JSONObject votingState = new JSONObject();
                                    votingState.putOpt("voting", 1);

                                    voting.putOpt("voting", votingState);
                                    showChatEvent(voting, LiveChatData.TYPE.VOTE);
                                }break;
                                // Built the same way as the +v entry, including the nested voting
                                // value of 1.
                                case "-v":{

                                    JSONObject voting = new JSONObject();
                                    voting.putOpt("room", chatStatus.getRoomNo());

                                    JSONObject bj_user = chatStatus.getBJInfo();
                                    if(bj_user != null){

                                        voting.putOpt("userno", bj_user.optString("userno"));
                                        voting.putOpt("usernick", bj_user.optString("usernick"));
                                        voting.putOpt("thumburl", bj_user.optString("thumburl"));
                                    }

                                    JSONObject votingState = new JSONObject();
                                    votingState.putOpt("voting", 1);

                                    voting.putOpt("voting", votingState);
                                    showChatEvent(voting, LiveChatData.TYPE.VOTE);
                                }break;
                                // Frozen chat stops popups in showChatEvent and blocks the 3109
                                // relay. There is nothing to set before the overlay exists.
                                case "+f":
                                    if(aotManager == null)
                                        return;
                                    aotManager.setFrozenChat(true);
                                    break;
                                case "-f":
                                    if(aotManager == null)
                                        return;
                                    aotManager.setFrozenChat(false);
                                    break;
                            }
                        }break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogUtils.d("GGOMA_TAG", e.toString());
                }
            }

            @Override
            public void onChatError(GGomaChatClient sender, GGomaChatStatusStore chatStatus, GGomaChatClient.GGomaEvent args) {

            }
        });
    }

    public void checkRaidMode(Intent in, String broadcastApp) { }

    /**
     * The returned callback opens url through Utils.startCommonWebViewActivity when the dialog
     * button is pressed. It captures url, so each dialog opens its own guide page.
     */
    private MaterialDialog.SingleButtonCallback getCallbackStartYoutubeGuidelinePage(String url) {
        return (dialog, which) -> {
            Utils.startCommonWebViewActivity(service, "", url);
        };
    }
}
