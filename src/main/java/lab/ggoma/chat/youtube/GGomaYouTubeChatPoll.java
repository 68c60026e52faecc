/*
 * Polls a YouTube live chat and passes each message to the caster as a JSON object, using a chain
 * of one-shot Timer tasks. The constructor checks its inputs and schedules the first poll. Each
 * run does four things in order: it checks that the caster is still on air, fetches up to 300
 * messages from the stored page token, relays them, and stores the next page token. It then
 * schedules the next run on a new Timer, with the server's interval raised to at least 3000 ms. On
 * a failure it retries after 5000 ms, unless the exception text matches one of two stop
 * conditions. mLastYouTubeChatPageToken is the only state carried from one timer run to the next.
 */
package lab.ggoma.chat.youtube;

import android.text.TextUtils;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatSuperChatDetails;
import com.lanrivio.streamon.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import lab.ggoma.screencast.caster.GGomaCaster;

import org.json.JSONObject;

public class GGomaYouTubeChatPoll {

    protected static final String TAG = "GGOMA_TAG";

    /**
     * Starts as null, so the first request reads from the start of the available chat. Each timer
     * run overwrites it, and only after a batch has been fully handled.
     */
    private String mLastYouTubeChatPageToken = null;
    /**
     * Partial-response field mask, so each reply carries only the author, message, Super Chat,
     * timestamp, paging and interval fields that the loop reads.
     */
    private static final String LIVE_CHAT_FIELDS = "items("
            + "authorDetails(channelId,displayName,profileImageUrl),"
            + "snippet(displayMessage,superChatDetails,publishedAt)),"
            + "nextPageToken,"
            + "pollingIntervalMillis";

    /**
     * If the chat ID is empty or the client is null, the constructor returns without scheduling
     * anything, so no polling ever starts. pollingIntervalMillis is the delay before the first
     * fetch.
     */
    public GGomaYouTubeChatPoll(final GGomaCaster caster, final YouTube youtube, String liveChatId, long pollingIntervalMillis) {
        // The first request has no page token; each answer gives the next one.
        if (TextUtils.isEmpty(liveChatId)) {
            return;
        }

        if (youtube == null) {
            return;
        }

        listChatMessages(caster, youtube, liveChatId, pollingIntervalMillis);
    }

    /**
     * Gives the age of a message in milliseconds. It formats the current time into a UTC string
     * with second precision and parses it back, so the current time is cut down to whole seconds.
     * For example, a current time of 12:00:10.750 becomes 12:00:10; with publishedAt at 11:59:20,
     * the result is 50000.
     */
    public long checkYouTubeChatDelay(DateTime publishedAt) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        long now = System.currentTimeMillis();
        Date date = new Date();
        date.setTime(now);
        String strTime = simpleDateFormat.format(date);
        DateTime currnetTime = new DateTime(strTime);

        LogUtils.v(TAG, "11 publishedAt : "
                + publishedAt.getValue()
                + " currnetTime "
                + currnetTime.getValue()
                + " calc : " +
                (currnetTime.getValue() - publishedAt.getValue()));

        return currnetTime.getValue() - publishedAt.getValue();
    }


    private void listChatMessages(final GGomaCaster caster, final YouTube youtube, final String liveChatId, final long pollingIntervalMillis) {
        final Timer pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Checked before every request, so once the broadcast stops, the chain ends at
                    // the next scheduled run and makes no further request.
                    if (caster.getIsOnAir() == false) {
                        LogUtils.v(TAG, "YouTube Chat pollTimer cancel in");
                        pollTimer.cancel();
                        return;
                    }

                    LiveChatMessageListResponse response = youtube.liveChatMessages().list(liveChatId, "snippet, authorDetails").setMaxResults(300l).setPageToken(mLastYouTubeChatPageToken).setFields(LIVE_CHAT_FIELDS).execute();

                    List<LiveChatMessage> chatList = response.getItems();
                    // Size of the whole batch. It decides whether stale messages are dropped, not
                    // how many get relayed.
                    long resultSize = response.getItems().size();

                    for (int i = 0; i < chatList.size(); i++) {
                        LiveChatMessage message = chatList.get(i);

                        try {
                            // 메시지가 많을 때 오래된 채팅은 건너뜀
                            if (resultSize > 60) {
                                DateTime publishedAt = message.getSnippet().getPublishedAt();
                                long delayValue = checkYouTubeChatDelay(publishedAt);
                                if (delayValue > 45000) {
                                    LogUtils.d(TAG, "checkYouTubeChatDelay continue : " + delayValue);
                                    continue;
                                }
                            }


                            JSONObject userObject = new JSONObject();
                            userObject.put("type", "youtube");
                            userObject.put("userno", message.getAuthorDetails().getChannelId());
                            userObject.put("usernick", message.getAuthorDetails().getDisplayName());
                            userObject.put("thumburl", message.getAuthorDetails().getProfileImageUrl());
                            userObject.put("msg", message.getSnippet().getDisplayMessage());

                            //super chat 일경우 userObject.put("type", "youtube_super")
                            if (message.getSnippet().getSuperChatDetails() != null) {
                                userObject.put("type", "youtube_super");

                                LiveChatSuperChatDetails superChatDetails = message.getSnippet().getSuperChatDetails();
                                String superChatMessage = superChatDetails.getAmountDisplayString();
                                if (!TextUtils.isEmpty(superChatDetails.getUserComment())) {
                                    superChatMessage += "||" + superChatDetails.getUserComment();
                                }

                                userObject.put("msg", superChatMessage);
                            }

                            // The local relay time, not publishedAt.
                            userObject.put("date", System.currentTimeMillis());
                            caster.messageRealy(userObject);
                        } catch (Exception e) {
                            LogUtils.v(TAG, e.toString());
                            break;
                        }
                    }

                    mLastYouTubeChatPageToken = response.getNextPageToken();
                    long calcpollingIntervalMillis = response.getPollingIntervalMillis();
                    // The server's suggested interval is raised to a floor of 3000 ms: 1000
                    // becomes 3000, and 5000 stays 5000.
                    if (calcpollingIntervalMillis <= 3000) {
                        calcpollingIntervalMillis = 3000;
                    }
                    listChatMessages(caster, youtube, liveChatId, calcpollingIntervalMillis);

                } catch (Exception e) {
                    LogUtils.v(TAG, "listChatMessages Exception : " + e.getMessage());
                    // Polling stops for good when the exception text contains "timeout" or
                    // "Package manage". Any other failure retries after 5000 ms with the page
                    // token unchanged.
                    if (e.toString().contains("timeout")) {
                        // 재시도하지 않음

                    } else if (e.toString().contains("Package manage")) {
                        // 재시도하지 않음

                    } else {
                        listChatMessages(caster, youtube, liveChatId, 5000);
                    }
                }
            }
        }, pollingIntervalMillis);
    }
}
