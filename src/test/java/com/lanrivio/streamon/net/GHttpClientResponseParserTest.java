/*
 * Feeds packets to GHttpClientResponseParser and checks the LiveChatData and TwitchData it
 * returns. For gift packets, passed with 7 as the third argument, the message comes from
 * candy_voice, then candy_msg, then the count text, in that order. A result code other than 200
 * leaves the nickname and the message as empty strings. For chat packets, passed with 1, type msg
 * becomes 2 and follow becomes 15, with the follow's user number and text read from its data
 * object.
 */
package com.lanrivio.streamon.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.data.TwitchData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GHttpClientResponseParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void giftPacketTakesVoiceThenCandyMessageThenCountText() throws Exception {
        // The base packet is left unclosed so each case appends its own fields and the closing
        // brace; org.json accepts the single quotes.
        String base = "{'result':{'code':200},'room':'r1','suserno':'7','susernick':'Ann','count':5,'date':0";
        LiveChatData voice = GHttpClientResponseParser.parseLiveChatData(context,
                new JSONObject(base + ",'candy_voice':'v.mp3','candy_msg':'hi'}"), 7);
        assertEquals(7, voice.getType());
        assertEquals("v.mp3", voice.getGiftVoicePath());
        // The count of 5 is formatted into the string resource as the text "5".
        assertEquals(String.format(context.getString(R.string.msg_success_voice_with_giftpoint), "5"), voice.getMsg());

        LiveChatData candy = GHttpClientResponseParser.parseLiveChatData(context, new JSONObject(base + ",'candy_msg':'hi'}"), 7);
        assertEquals("hi", candy.getMsg());
        assertEquals("Ann", candy.getNickName());

        LiveChatData plain = GHttpClientResponseParser.parseLiveChatData(context, new JSONObject(base + "}"), 7);
        assertEquals(String.format(context.getString(R.string.msg_success_giftpoint), "5"), plain.getMsg());
    }

    @Test
    public void failedGiftLeavesPacketEmpty() throws Exception {
        // Code 500 fails even though a nickname and a count are present.
        LiveChatData data = GHttpClientResponseParser.parseLiveChatData(context,
                new JSONObject("{'result':{'code':500},'susernick':'Ann','count':5}"), 7);
        assertEquals("", data.getNickName());
        assertEquals("", data.getMsg());
    }

    @Test
    public void chatPacketTypeAndMessageFallback() throws Exception {
        LiveChatData msg = GHttpClientResponseParser.parseLiveChatData(context,
                new JSONObject("{'type':'msg','usernick':'Bo','message':'hello','room':'r1'}"), 1);
        assertEquals(2, msg.getType());
        assertEquals("hello", msg.getMsg());
        assertEquals("Bo", msg.getNickName());

        LiveChatData follow = GHttpClientResponseParser.parseLiveChatData(context,
                new JSONObject("{'type':'follow','usernick':'Cy','data':{'userno':'9','msg':'followed','imgurl':'u'}}"), 1);
        assertEquals(15, follow.getType());
        assertEquals("9", follow.getUserNo());
        assertEquals("followed", follow.getMsg());
    }

    @Test
    public void twitchInfoIsReadFromStoredJson() {
        // parseTwitchInfo takes the stored JSON as a string, not as a JSONObject.
        TwitchData data = GHttpClientResponseParser.parseTwitchInfo(
                "{\"twitch_id\":\"42\",\"display_name\":\"gamer\",\"stream_key\":\"live_1\",\"stream_url\":\"rtmp://h/app\"}");
        assertEquals("42", data.getTwitchId());
        assertEquals("gamer", data.getUserName());
        assertEquals("live_1", data.getStreamKey());
    }
}
