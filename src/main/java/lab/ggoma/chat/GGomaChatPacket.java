/*
 * Checks incoming chat packets and applies them to a GGomaChatStatusStore. checkVaild tests only
 * that the keys each EventType needs are present. parse then changes the store for the types that
 * carry room or user state. The client calls parse only after checkVaild returns true, so parse
 * can count on those keys being present.
 */
package lab.ggoma.chat;

import com.lanrivio.streamon.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GGomaChatPacket {

    /**
     * Returns false for a null packet or when a required key is missing, and true otherwise. CONT
     * and ADMN have no key rules, so any non-null packet of those types passes.
     */
    static public boolean checkVaild(GGomaChatClient.EventType packtType, JSONObject packet, GGomaChatStatusStore chatStore) {
        boolean isOk = false;
        if (packet == null) return false;

        switch (packtType) {
            case CONT://서버 접속 접속결과
                break;
            case HIST://채팅에 대한 이전 채팅로그 요청
                if (!packet.has("data")) return isOk;
                break;
            case EROR://서버접속 에러메세지
                if (!packet.has("type") || !packet.has("code") || !packet.has("msg")) return isOk;
                break;
            case HELO: //채팅서버접속 최종성공 안내
                if (!packet.has("room") || !packet.has("upcount") || !packet.has("users")
                        || !packet.has("attr")) return isOk;
                break;
            case JOIN://채팅서버 상태변경후 유저정보
                // A JOIN passes either when it carries an error key or when it has all four user
                // fields. A packet with userno but no role fails.
                if (packet.has("error") || (packet.has("userno") && packet.has("usernick") && packet.has("thumburl") && packet.has("role"))) {
                } else return isOk;
                break;
            case MESG://사용자 채팅
                if (!packet.has("userno") || !packet.has("msg") || !packet.has("date")) return isOk;
                break;
            case RELY://관리자 채팅
                if (!packet.has("data") || !packet.has("date")) return isOk;
                break;
            case USER://사용자 상태 변경 유저 리스트 구분
                if (!packet.has("userno") || !packet.has("attr")) return isOk;
                break;
            case ITEM://아이템 사용
                if (!packet.has("type") || !packet.has("data")) return isOk;
                break;
            case EVNT://이벤트
                if (!packet.has("type") || !packet.has("data")) return isOk;
                break;
            case ROOM://채팅룸 상태 변경
                // attr is always required, and data is also needed when attr is "+v". For example
                // {"attr":"+v"} is rejected and {"attr":"-v"} passes.
                if (!packet.has("attr") || (packet.optString("attr").equals("+v") && !packet.has("data"))) return isOk;
                break;
            case ROKT://업투표
                if (!packet.has("count")) return isOk;
                break;
            case ADMN://방송국 어드민
                break;
            case QUIT://종료
                if (!packet.has("userno")) return isOk;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only HELO, JOIN, QUIT, USER, ROKT and ROOM change the store. Other types pass through
     * unchanged and are handled only by the listener.
     */
    static public void parse(GGomaChatClient.EventType packtType, JSONObject packet, GGomaChatStatusStore chatStore) {
        switch (packtType) {
            case HELO:
                // Each user object is stored under its userno string, and addUser records the one
                // whose role is "b" as the BJ.
                JSONArray usersArray = packet.optJSONArray("users");
                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject user = usersArray.optJSONObject(i);
                    String userno = user.optString("userno");
                    chatStore.addUser(userno, user);
                }
                String roomAttr = packet.optString("attr");
                // This matches single letters inside the attribute string and only turns flags on,
                // so "fv" sets both frozen and voting and a missing letter leaves the earlier
                // value as it was.
                if (roomAttr.contains("f")) {
                    chatStore.setFrozen(true);
                }
                if (roomAttr.contains("v")) {
                    chatStore.setVoting(true);
                }
                chatStore.setUpcount(packet.optString("upcount"));
                break;
            case JOIN:
                String joinUserNo = packet.optString("userno");
                // The whole packet becomes that user's entry and replaces any earlier entry for
                // the same userno.
                chatStore.addUser(joinUserNo, packet);
                break;
            case QUIT:

                String userno = packet.optString("userno");
                LogUtils.d("GGOMA", "store.getBJUserno() : " + chatStore.getBJUserno() + " quit userno : " + userno);
                // The BJ's entry is kept even when the BJ quits, so getBJInfo still finds it.
                if (!chatStore.getBJUserno().equals(userno)) {
                    chatStore.removeUser(userno);
                }
                break;
            case USER:
                if (packet.has("attr") && packet.has("userno")) {
                    String userAttr = packet.optString("attr");
                    switch (userAttr) {
                        // Mute changes affect the shutup flag only when they target this client's
                        // own userno. Other users' mutes are not recorded.
                        case "+s":
                            if (packet.optString("userno").equals(chatStore.getMyUserno())) {
                                chatStore.setShutup(true);
                            }
                            break;
                        case "-s":
                            if (packet.optString("userno").equals(chatStore.getMyUserno())) {
                                chatStore.setShutup(false);
                            }
                            break;
                        case "+m": // 부방장
                            chatStore.setManagerAssign(packet.optString("userno"), true);

                            break;
                        case "-m":
                            chatStore.setManagerAssign(packet.optString("userno"), false);
                            break;
                    }
                }

                break;
            case ROKT:
                // The count is read through optString, so a numeric 12 is stored as "12".
                String upcount = packet.optString("count");
                chatStore.setUpcount(upcount);
                break;
            case ROOM:
                if (packet.has("attr")) {
                    switch (packet.optString("attr")) {
                        case "+f": // frozen
                            chatStore.setFrozen(true);
                            break;
                        case "-f":
                            chatStore.setFrozen(false);
                            break;
                        case "+v": // voting
                            chatStore.setVoting(true);
                            break;
                        case "-v":
                            chatStore.setVoting(false);
                            break;
                    }
                }
                break;
        }
    }
}
