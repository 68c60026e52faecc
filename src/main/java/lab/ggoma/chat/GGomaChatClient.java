/*
 * Wraps a Socket.io connection to a chat server and keeps a shared GGomaChatStatusStore in step
 * with the room. connect builds the socket, points the built-in connect and reconnect events at a
 * CONT callback, and calls setEventListener to listen for every EventType name before it opens the
 * connection. Each incoming packet is checked and applied to the store by GGomaChatPacket, then
 * handed to the listener together with the store. sendEvent builds the outgoing JSON for one
 * EventType and emits it under that type's name. disconnect removes those listeners, closes the
 * socket, empties the store and drops the listener.
 */
package lab.ggoma.chat;

import android.text.TextUtils;

import com.lanrivio.streamon.util.LogUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONObject;

public class GGomaChatClient {
    private final String TAG = "GGOMA_TAG";
    private static final long SEND_MIN_TIME = 2000;
    private static long mSentTime = 0;

    /**
     * Holds a value only between a successful connect and the next disconnect; sendEvent emits
     * nothing while it is null or not connected.
     */
    private Socket client = null;
    private IGGomaChatClient mInterface = null;
    private GGomaChatStatusStore mStatusStore = null;

    public interface IGGomaChatClient {
        abstract public void onChatEvent(GGomaChatClient client, GGomaChatStatusStore status, GGomaEvent event);

        abstract public void onChatError(GGomaChatClient client, GGomaChatStatusStore status, GGomaEvent event);
    }

    public enum EventType {
        CONT,//서버 접속 접속결과
        HIST,//채팅에 대한 이전 채팅로그 요청
        EROR,//서버접속 에러메세지
        HELO,//채팅서버접속 최종성공 안내
        JOIN,//채팅서버 상태변경후 유저정보
        MESG,//사용자 채팅
        RELY,//관리자 채팅
        USER,//사용자 상태 변경 유저 리스트 구분
        ROOM,//채팅룸 상태 변경
        EVNT,//이벤트
        ROKT,//업투표
        ITEM,//아이템 사용
        ADMN,//방송국 어드민
        QUIT;//종료
    }

    /**
     * An inner, non-static class, so each instance is tied to this client; createEvent is the way
     * to build one from outside. The payload is null for CONT and EROR events.
     */
    public class GGomaEvent {
        public EventType type;
        public JSONObject payload; //Socket.io 전송 payload

        public GGomaEvent(EventType type, JSONObject payload) {
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            // With a null payload the text still ends in spaces, for example "type CONT  : payload
            // ".
            return "type " + this.type.name() + "  : payload " + (payload != null ? payload.toString() + " " : " ");
        }
    }

    public GGomaChatClient() {
        mStatusStore = new GGomaChatStatusStore();
    }

    public void setInterface(IGGomaChatClient listener) {
        mInterface = listener;
    }

    public void setMyInfo(String userNo, String userId, String authKey, String deviceKey) {
        mStatusStore.setMyUserNo(userNo);
        mStatusStore.setUserId(userId);
        mStatusStore.setUserKey(authKey);
        mStatusStore.setDeviceKey(deviceKey);
        LogUtils.d(TAG, "setMyInfo no : " + userNo + " id : " + userId);
    }

    /**
     * Returns false, without touching the current socket, when any argument is null or empty or
     * when socket creation throws. When a socket already exists, the disconnect call below also
     * clears the listener and every store field, so a listener or user info set before this call
     * is lost and has to be set again afterwards.
     */
    public boolean connect(String chatServer, String chatServerPort, String roomNo) {
        if (chatServer == null || chatServer.isEmpty() || chatServerPort == null || chatServerPort.isEmpty() || roomNo == null || roomNo.isEmpty()) {
            return false;
        }
        if (client != null) {
            disconnect();
        }

        try {
            IO.Options options = new IO.Options();
            // forceNew gives each call its own connection instead of a shared one, and the timeout
            // is in milliseconds.
            options.forceNew = true;
            options.reconnection = true;
            options.timeout = 15000;

            String url = "http://" + chatServer + ":" + chatServerPort;
            LogUtils.v(TAG, "GGomaChatClient url : " + url);

            client = IO.socket(URI.create(url), options);
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
            return false;
        }
        mStatusStore.setRoomNo(roomNo);

        // A first connection and every automatic reconnection both reach the listener as a CONT
        // event with no payload.
        String[] onEventSet = new String[]{"connect", "reconnect"};
        for (int i = 0; i < onEventSet.length; i++) {
            final String eventName = onEventSet[i];
            LogUtils.d(TAG, "on : " + eventName);
            client.on(eventName, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (mInterface != null) {
                        try {
                            LogUtils.d(TAG, "EventType.CONT");
                            GGomaEvent event = createEvent(EventType.CONT, null);
                            mInterface.onChatEvent(GGomaChatClient.this, mStatusStore, event);
                        } catch (Exception e) {
                            LogUtils.d(TAG, e.toString());
                        }
                    }
                }
            });
        }
        // The listeners are attached before client.connect() starts the connection, so packets
        // that arrive right after it opens still find a handler.
        setEventListener();
        client.connect();
        LogUtils.d(TAG, "connecting...");
        return true;
    }

    /**
     * Removes the listener of each EventType name and of the five built-in connection events, so
     * that a later connect starts from a socket with no old callbacks.
     */
    public void disconnect() {
        if (client != null) {
            client.disconnect();

            EventType[] arr = EventType.values();
            for (EventType type : arr) {
                if (client.hasListeners(type.name())) {
                    LogUtils.d(TAG, "off " + type.name());
                    client.off(type.name());
                }
            }

            final String[] onEventSet = new String[]{"connect", "reconnect", "connect_error"
                    , "connect_timeout", "reconnect_error"};
            for (int i = 0; i < onEventSet.length; i++) {
                if (client.hasListeners(onEventSet[i])) {
                    client.off(onEventSet[i]);
                    LogUtils.d(TAG, "off " + onEventSet[i]);
                }
            }
            client.close();
            client = null;
        }
        // After this, room, user data and flags are back at their defaults, and no callback
        // reaches the old listener.
        if (mStatusStore != null) mStatusStore.clear();
        mInterface = null;
    }

    public GGomaEvent createEvent(EventType type, JSONObject payload) {
        return new GGomaEvent(type, payload);
    }

    public boolean checkValidSocket(Socket socket) {
        if (socket != null && socket.connected()) return true;
        return false;
    }

    public GGomaChatStatusStore getChatStatusStore() {
        return mStatusStore;
    }

    public HashMap<String, JSONObject> getUserList() {
        return mStatusStore.getUserListMap();
    }

    /**
     * Returns true only when the message was emitted on a connected socket. An argument of the
     * wrong type or too few arguments throws, which the outer catch turns into false. QUIT, and
     * any type without a case, sends an empty object.
     */
    public boolean sendEvent(EventType type, Object... arg) {
        boolean result = false;
        JSONObject message = new JSONObject();

        try {
            switch (type) {
                case RELY:
                    // Changes the caller's object in place. Re-putting msg through optString
                    // writes an empty string when msg is missing.
                    message = (JSONObject) arg[0];
                    message.putOpt("room", mStatusStore.getRoomNo());
                    message.putOpt("msg", message.optString("msg"));
                    break;
                case MESG:
                    String retMsg = (String) arg[0];
                    // Cuts long text to its first 256 UTF-16 units, so a 300-character message
                    // goes out as characters 0 to 255.
                    if (retMsg.length() > 256)
                        retMsg = retMsg.substring(0, 256);
                    message.putOpt("userno", mStatusStore.getMyUserno());
                    message.putOpt("msg", retMsg);
                    break;
                case QUIT:
                    break;
                case JOIN:
                    message.putOpt("user_id", mStatusStore.getUserId());
                    // If getAuthKey fails it returns null, and putOpt then leaves auth_key out
                    // instead of adding a null value.
                    message.putOpt("auth_key", mStatusStore.getAuthKey());
                    String roomNo = mStatusStore.getRoomNo();
                    if (TextUtils.isEmpty(roomNo)) return false;
                    try {
                        // Returns false before this point when no room is set. Otherwise the
                        // calling thread is blocked for one second before the message is completed
                        // and sent.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    message.putOpt("room", roomNo);
                    break;
                case USER:
                    String userno = (String) arg[0];
                    String attr = (String) arg[1];
                    message.putOpt("userno", userno);
                    message.putOpt("attr", attr);
                    if (arg.length > 2) {
                        try {
                            // A third argument that is not a JSONObject is caught here, so the
                            // message still goes out without data.
                            message.putOpt("data", (JSONObject) arg[2]);
                        } catch (Exception e) {
                            LogUtils.d(TAG, e.toString());
                        }
                    }
                    break;
                case ROOM:
                    String roomAttr = (String) arg[0];
                    message.putOpt("attr", roomAttr);
                    break;
                case ROKT:
                    // The argument has to be a boxed Integer; any other type throws and the event
                    // is not sent.
                    int count = (int) arg[0];
                    message.putOpt("count", count);
                    break;
                default:
                    break;
            }

            // Without a live connection the built message is dropped and false is returned.
            if (client != null && checkValidSocket(client)) {
                // the JOIN payload carries the auth key, so it is not logged
                LogUtils.d(TAG, "emit send : " + type.name() + " " + (type == EventType.JOIN ? "" : message.toString()));
                client.emit(type.name(), message);
                result = true;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }

        return result;
    }

    /**
     * Adds one listener for each EventType, using the enum name as the socket event name, and
     * skips names that already have a listener so a repeated call adds no duplicates.
     */
    private void setEventListener() {
        if (client == null) return;

        EventType[] arr = EventType.values();
        for (final EventType type : arr) {
            if (client.hasListeners(type.name())) {
                LogUtils.d(TAG, "on hasListeners : " + type.name());
            } else {
                LogUtils.d(TAG, "on set type : " + type.name());
                client.on(type.name(), new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        try {
                            // A first argument that is not a JSONObject throws and is caught
                            // below, so that packet is ignored.
                            JSONObject eventData = (JSONObject) args[0];
                            if (eventData == null) {
                                LogUtils.d(TAG, "Socket.io call null");
                                return;
                            }
                            if (!GGomaChatPacket.checkVaild(type, eventData, mStatusStore)) {
                                LogUtils.d(TAG, "Socket.io call checkVaild false : " + type.name() + " " + eventData.toString());
                                return;
                            }
                            // The store is updated before the listener is called, so the callback
                            // already sees the user list and flags after this packet.
                            GGomaChatPacket.parse(type, eventData, mStatusStore);

                            if (mInterface != null) {
                                GGomaEvent event = createEvent(type, eventData);
                                mInterface.onChatEvent(GGomaChatClient.this, mStatusStore, event);
                            }
                        } catch (Exception e) {
                            LogUtils.d(TAG, e.toString());
                        }
                    }
                });
            }
        }

        // All three failure events reach onChatError as an EROR event with no payload, so the
        // listener cannot tell them apart.
        final String[] onEventException = new String[]{"connect_error", "connect_timeout", "reconnect_error"};
        for (int i = 0; i < onEventException.length; i++) {
            final String eventName = onEventException[i];
            if (!client.hasListeners(eventName)) {
                client.on(eventName, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if (mInterface != null) {
                            GGomaEvent event = createEvent(EventType.EROR, null);
                            mInterface.onChatError(GGomaChatClient.this, mStatusStore, event);
                        }
                    }
                });
            }
        }
    }
}
