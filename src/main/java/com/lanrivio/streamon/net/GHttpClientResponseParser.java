/*
 * Turns server JSON into the app's data objects. parseLiveChatData fills one LiveChatData from a
 * chat event. The gift method gets its own branch, which checks a nested result code. Any other
 * method starts from the given type and lets a "type" string in the JSON override it, and a second
 * switch on the final type adds fields for some types. parseTwitchInfo maps a Twitch info JSON
 * string to TwitchData, returning an empty object on blank or invalid input.
 */
package com.lanrivio.streamon.net;

import android.content.Context;
import android.text.TextUtils;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.data.TwitchData;
import com.lanrivio.streamon.util.LogUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * 라이브 채팅 및 트위치 정보 응답 파싱 담당
 */
public class GHttpClientResponseParser {
    /**
     * Log tag built from the class's simple name.
     */
    private static final String TAG = "GGOMA_TAG_" + GHttpClientResponseParser.class.getSimpleName();

    /**
     * The method value selects the gift branch or becomes the initial type. A null jsonObject
     * outside the gift branch returns an empty LiveChatData.
     */
    public static LiveChatData parseLiveChatData(final Context context, JSONObject jsonObject, int method) {
        LiveChatData liveChatData = new LiveChatData();

        // 7 : 선물 이벤트
        if (method == LiveChatData.TYPE.GIFT) {
            LogUtils.n(TAG, "onGiftPointEvent : " + jsonObject.toString());

            // Defaults to -1 when there is no "result" object. Any code other than 200 returns a
            // LiveChatData with none of the gift fields set.
            int resultCode = -1;
            String resultMsg = "";
            JSONObject jsonResult = jsonObject.optJSONObject("result");
            if (jsonResult != null) {
                resultCode = jsonResult.optInt("code");
                resultMsg = jsonResult.optString("message");
            }

            String roomNo = jsonObject.optString("room");
            String senderUserNo = jsonObject.optString("suserno");
            String senderUserNick = jsonObject.optString("susernick");
            String senderThumbUrl = jsonObject.optString("sthumburl");
            String giftCandyMsg = jsonObject.optString("candy_msg");
            String voicePlayPath = jsonObject.optString("candy_voice");
            long timestamp = jsonObject.optLong("date");
            // A missing count becomes 0, so the formatted messages below would show "0".
            int giftCnt = jsonObject.optInt("count", 0);

            //선물 받기 결과
            if (resultCode == 200) {
                liveChatData.setType(LiveChatData.TYPE.GIFT);
                liveChatData.setUserNo(senderUserNo);
                liveChatData.setRoomNo(roomNo);
                liveChatData.setNickName(senderUserNick);
                liveChatData.setGiftCnt(giftCnt);
                liveChatData.setThumbUrl(senderThumbUrl);
                liveChatData.setDate(timestamp);

                // "hh" is the 12-hour clock with no AM/PM, in the device's default time zone. A
                // timestamp taken as epoch milliseconds that falls at 13:05:09 is shown as
                // "01:05:09".
                DateTimeFormatter dtfOut = DateTimeFormat.forPattern("hh:mm:ss");
                DateTime dateTime = new DateTime(timestamp);
                String strDate = dateTime.toString(dtfOut);

                liveChatData.setStrDate(strDate);

                //기프트 음성먼저 있다면, 음성
                if (!TextUtils.isEmpty(voicePlayPath)) {
                    liveChatData.setGiftVoicePath(voicePlayPath);
                    liveChatData.setMsg(String.format(context.getString(R.string.msg_success_voice_with_giftpoint), String.valueOf(giftCnt)));
                } else if (!TextUtils.isEmpty(giftCandyMsg)) {
                    liveChatData.setGiftCandyMsg(giftCandyMsg);
                    liveChatData.setMsg(giftCandyMsg);
                } else {
                    liveChatData.setMsg(String.format(context.getString(R.string.msg_success_giftpoint), String.valueOf(giftCnt)));
                }
                LogUtils.n(TAG, "" + liveChatData.toString());
            }

        } else if (jsonObject != null) {
            liveChatData.setType(method);
            liveChatData.setRoomNo(jsonObject.optString("room"));
            liveChatData.setUserNo(jsonObject.optString("userno"));
            liveChatData.setNickName(jsonObject.optString("usernick"));
            liveChatData.setThumbUrl(jsonObject.optString("thumburl"));
            liveChatData.setFanBadge(jsonObject.optString("badge"));

            String msg = jsonObject.optString("msg");
            // Uses "msg" and falls back to "message" when "msg" is missing or empty.
            liveChatData.setMsg(TextUtils.isEmpty(msg) ? jsonObject.optString("message") : msg);
            liveChatData.setDate(jsonObject.optLong("date"));
            liveChatData.setDelta(jsonObject.optInt("delta"));


            // A recognised "type" string replaces the type set from method. An unknown or empty
            // string leaves that type unchanged.
            String type = jsonObject.optString("type");
            if (!TextUtils.isEmpty(type)) {
                switch (type) {
                    case "msg":
                        liveChatData.setType(LiveChatData.TYPE.CHAT);
                        break;
                    case "opened":
                        liveChatData.setType(LiveChatData.TYPE.OPENED);
                        break;
                    case "closed":
                        liveChatData.setType(LiveChatData.TYPE.CLOSED);
                        break;
                    case "follow":
                        liveChatData.setType(LiveChatData.TYPE.FOLLOW);
                        // Follow, recommend and YouTube events take the user number and message
                        // from the nested "data" object, replacing the top-level values set above.
                        liveChatData.setNickName(jsonObject.optString("usernick"));
                        jsonObject.optString("thumburl");

                        JSONObject followJsonObject = jsonObject.optJSONObject("data");
                        liveChatData.setUserNo(followJsonObject.optString("userno"));
                        liveChatData.setMsg(followJsonObject.optString("msg"));
                        liveChatData.setThumbUrl(followJsonObject.optString("imgurl"));
                        break;
                    case "recomm":
                        liveChatData.setType(LiveChatData.TYPE.RECOMMEND);
                        liveChatData.setNickName(jsonObject.optString("usernick"));
                        jsonObject.optString("thumburl");

                        JSONObject recommandJsonObject = jsonObject.optJSONObject("data");
                        liveChatData.setUserNo(recommandJsonObject.optString("userno"));
                        liveChatData.setMsg(recommandJsonObject.optString("msg"));
                        liveChatData.setThumbUrl(recommandJsonObject.optString("imgurl"));
                        break;
                    case "chat_cmd":
                        // Only the type and message change; the sender fields keep their top-level
                        // values.
                        liveChatData.setType(LiveChatData.TYPE.CHAT_BOT);
                        JSONObject commandObject = jsonObject.optJSONObject("data");
                        liveChatData.setMsg(commandObject.optString("msg"));
                        break;
                    case "yt_like":
                        liveChatData.setType(LiveChatData.TYPE.YTLIKE);
                        liveChatData.setNickName(jsonObject.optString("usernick"));
                        jsonObject.optString("thumburl");

                        JSONObject ytLikeJsonObject = jsonObject.optJSONObject("data");
                        liveChatData.setUserNo(ytLikeJsonObject.optString("userno"));
                        liveChatData.setMsg(ytLikeJsonObject.optString("msg"));
                        break;
                    case "yt_subscribe":
                        liveChatData.setType(LiveChatData.TYPE.YTSUBSCRIBE);
                        liveChatData.setNickName(jsonObject.optString("usernick"));
                        jsonObject.optString("thumburl");

                        JSONObject ytSubscribeJsonObject = jsonObject.optJSONObject("data");
                        liveChatData.setUserNo(ytSubscribeJsonObject.optString("userno"));
                        liveChatData.setMsg(ytSubscribeJsonObject.optString("msg"));
                        break;
                    case "fanclub_join":
                        liveChatData.setType(LiveChatData.TYPE.FAN);
                        JSONObject fcJoinJsonObject = jsonObject.optJSONObject("data");
                        // Fan-club joins read their message from "msg_text", not "msg".
                        liveChatData.setMsg(fcJoinJsonObject.optString("msg_text"));
                        break;
                }
            }


            // Switches on the type as finally set, after any override from the "type" string.
            switch (liveChatData.getType()) {
                case LiveChatData.TYPE.KICK:
                case LiveChatData.TYPE.SHUTUP:
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    if (jsonData != null) {
                        String reasonBan = jsonData.optString("reason");
                    }
                    break;
                case LiveChatData.TYPE.ADMIN:


                    // For ADMIN events, the nested data replaces the user number, thumbnail and
                    // message, and adds a colour. Without data, the top-level values remain.
                    JSONObject doubleGiftJsonData = jsonObject.optJSONObject("data");
                    if (doubleGiftJsonData != null) {
                        liveChatData.setUserNo(doubleGiftJsonData.optString("userno"));
                        liveChatData.setThumbUrl(doubleGiftJsonData.optString("thumburl"));

                        liveChatData.setMsg(doubleGiftJsonData.optString("text"));
                        liveChatData.setColor(doubleGiftJsonData.optString("color"));
                    }
                    break;
            }
        }
        return liveChatData;
    }

    /**
     * Returns an empty TwitchData for null, empty or unparsable input. Missing keys become ""
     * through optString. "stream_key" is the field TwitchKeyFragment rewrites in the cached Twitch
     * info.
     */
    public static TwitchData parseTwitchInfo(String jsonString) {
        TwitchData twitchData = new TwitchData();
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (Exception e) {
                LogUtils.d(TAG, "JSONException : ", e);
            }

            if (jsonObject != null) {
                twitchData.setUserNo(jsonObject.optString("user_no"));
                twitchData.setTwitchId(jsonObject.optString("twitch_id"));
                twitchData.setUserName(jsonObject.optString("display_name"));
                twitchData.setStreamKey(jsonObject.optString("stream_key"));
                twitchData.setStreamUrl(jsonObject.optString("stream_url"));
                // The secondary URL "stream_url2" is kept as the backup stream URL.
                twitchData.setStreamUrlBackup(jsonObject.optString("stream_url2"));
                twitchData.setUserEmail(jsonObject.optString("email"));
                twitchData.setCreated(jsonObject.optString("created"));
            }
        }
        return twitchData;
    }
}
