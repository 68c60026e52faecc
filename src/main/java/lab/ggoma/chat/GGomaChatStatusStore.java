/*
 * Holds the state of one chat session: this user's identity, the room number, the upcount, room
 * flags, and maps from userno to user JSON. GGomaChatPacket writes to it as packets arrive, and
 * the client reads the identity fields from it to build outgoing messages. clear puts every field
 * back to its default and is called by the client on disconnect. Some map operations lock the map
 * object, while several reads and the scalar fields use no lock.
 */
package lab.ggoma.chat;

import com.lanrivio.streamon.util.LogUtils;

import java.security.MessageDigest;
import java.util.HashMap;

import lab.ggoma.core.GGomaEngineCommand;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class GGomaChatStatusStore {
    private final String TAG = "GGOMA_TAG";

    /**
     * Keyed by userno, and the value is the JSON object received for that user. The BJ is the
     * entry whose role is "b".
     */
    private HashMap<String, JSONObject> chatUsers = new HashMap<String, JSONObject>();
    private HashMap<String, JSONObject> externalChatBlockUsers = new HashMap<String, JSONObject>();

    private String mUpcount = "0";
    private String mUsercount = "0";
    private String mBJUserno = "";
    private String mMyUserno = "";
    private String mRoomNo = "";
    private String mMyUserId = "";
    private String mMyUserKey = "";
    private String mMyDeviceKey = "";
    private boolean mFrozen = false;
    private boolean mVoting = false;
    private boolean mShutup = false;

    public void clear() {
        mUpcount = "0";
        mUsercount = "0";
        mBJUserno = "";
        mMyUserno = "";
        mRoomNo = "";
        mMyUserId = "";
        mMyUserKey = "";
        mMyDeviceKey = "";
        mFrozen = false;
        mVoting = false;
        mShutup = false;

        synchronized (chatUsers) {
            chatUsers.clear();
        }
        synchronized (externalChatBlockUsers) {
            externalChatBlockUsers.clear();
        }
    }

    /**
     * Joins user id, user key, device key and GGomaEngineCommand.ticket() with "|" separators,
     * takes the MD5 digest of the bytes in the default charset, and returns it as 32 lowercase hex
     * characters. Returns null if any step throws.
     */
    public String getAuthKey() {
        try {
            String szText = getUserId() + "|" + getUserKey() + "|" + getDeviceKey() + "|" + GGomaEngineCommand.ticket();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(szText.getBytes());
            byte[] byDigest = digest.digest();

            return new String(Hex.encodeHex(byDigest));
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
        return null;
    }

    public boolean getIsBJMode() {
        // Both values are empty strings after clear and before any BJ is known, so in that state
        // this returns true.
        return mMyUserno.equals(mBJUserno);
    }

    public JSONObject getBJInfo() {
        return chatUsers.get(mBJUserno);
    }

    public JSONObject getMyInfo() {
        return chatUsers.get(mMyUserno);
    }

    public void setUserId(String userId) {
        mMyUserId = userId;
    }

    public String getUserId() {
        return mMyUserId;
    }

    public void setUserKey(String userKey) {
        mMyUserKey = userKey;
    }

    public String getUserKey() {
        return mMyUserKey;
    }

    public void setDeviceKey(String deviceKey) {
        mMyDeviceKey = deviceKey;
    }

    public String getDeviceKey() {
        return mMyDeviceKey;
    }

    public void setRoomNo(String roomNo) {
        mRoomNo = roomNo;
    }

    public String getRoomNo() {
        return mRoomNo;
    }

    public void setMyUserNo(String userNo) {
        mMyUserno = userNo;
    }

    public String getMyUserno() {
        return mMyUserno;
    }

    public String getBJUserno() {
        return mBJUserno;
    }

    public void setShutup(boolean shutup) {
        mShutup = shutup;
    }

    public boolean getIsShutup() {
        return mShutup;
    }

    public void setFrozen(boolean frozen) {
        mFrozen = frozen;
    }

    public boolean getIsFrozen() {
        return mFrozen;
    }

    public boolean getIsVoting() {
        return mVoting;
    }

    public void setVoting(boolean voting) {
        mVoting = voting;
    }

    public String getUpcount() {
        return mUpcount;
    }

    public void setUpcount(String upcount) {
        mUpcount = upcount;
    }

    /**
     * Counts the current map entries, the BJ included, each time it is called, and caches the
     * count as a string.
     */
    public String getUserCount() {
        mUsercount = String.valueOf(chatUsers.keySet().size());
        return mUsercount;
    }

    public void addUser(String userno, JSONObject userData) {
        synchronized (chatUsers) {
            LogUtils.d("GGOMA", "addUser userno " + userno + " " + userData.toString());
            chatUsers.put(userno, userData);
            // A later user with role "b" replaces the earlier BJ number, and an entry without a
            // role never changes it.
            if (userData.optString("role").equals("b")) {
                mBJUserno = userno;
            }
        }
    }

    public void removeUser(String userno) {
        synchronized (chatUsers) {
            chatUsers.remove(userno);
        }
    }

    public boolean isExistUser(String userno) {
        return chatUsers.containsKey(userno);
    }

    public JSONObject getUserData(String userno) {
        synchronized (chatUsers) {
            return chatUsers.get(userno);
        }
    }

    public HashMap<String, JSONObject> getUserListMap() {
        synchronized (chatUsers) {
            // HashMap.clone copies only the map, so callers can add or remove keys freely, but the
            // user objects are the same ones held here.
            return (HashMap<String, JSONObject>) chatUsers.clone();
        }
    }

    public void setManagerAssign(String userno, boolean isAssign) {
        try {
            // An unknown userno makes data null and the put throws. The exception is only logged,
            // so nothing changes. The stored object is edited in place, and re-adding it keeps the
            // same key.
            JSONObject data = chatUsers.get(userno);
            data.put("role", (isAssign ? "m" : "g"));
            addUser(userno, data);
        } catch (Exception e) {
            LogUtils.d("GGOMA", "setManagerAssign Exception : " + e.toString());
        }
    }

    public boolean isManagerRole(String userno) {
        JSONObject data = chatUsers.get(userno);
        if (data == null) return false;
        if (!data.has("role")) return false;
        return data.optString("role").equals("m");
    }


    // 외부채팅제한자
    public void addExternalChatBlockUser(String userno, JSONObject userData) {
        synchronized (externalChatBlockUsers) {
            externalChatBlockUsers.put(userno, userData);
        }
    }

    /**
     * Entries here are added only through addExternalChatBlockUser and removed only by clear.
     */
    public boolean isExistExternalChatBlockUser(String userno) {
        synchronized (externalChatBlockUsers) {
            return externalChatBlockUsers.containsKey(userno);
        }
    }
}
