/*
 * Holds the details of one YouTube live broadcast (id, title, thumbnail, live chat id, embed
 * setting and the bounce id) together with the LiveBroadcast model it came from. It also stores
 * ready-made primary and backup RTMP ingestion addresses that already end with the stream name.
 * The two address setters derive their strings from an IngestionInfo through getIngestionAddress.
 */
package lab.ggoma.data;

import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;

public class GGomaYoutubeEventData {

    private static final String TAG = "GGOMA_TAG";

    private String id;
    private String title;
    private String thumburl;

    private String livechatid;

    private boolean isEnableEmbed;
    /**
     * Built by setIngestionAddress as the primary ingestion address plus "/" plus the stream name.
     */
    private String mIngestionAddress;       // 여기에 스트림 명까지 포함시킨다.
    /**
     * Built by setBackupIngestionAddress; if the backup address carries a query string, the stream
     * name goes before it.
     */
    private String mBackupIngestionAddress; // 여기에 스트림 명까지 포함시킨다.

    /**
     * Only stored and returned here; nothing in this class derives or checks it.
     */
    private String nowBounceId;

    private LiveBroadcast returnedBroadcast;

    public void setEnableEmbed(boolean isEnableEmbed)
    {
        this.isEnableEmbed = isEnableEmbed;
    }

    public boolean isEnableEmbed()
    {
        return isEnableEmbed;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    public void setBounceId(String bounceId)
    {
        this.nowBounceId = bounceId;
    }

    public String getBounceId()
    {
        return this.nowBounceId;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setThumburl(String url)
    {
        this.thumburl = url;
    }

    public String getThumburl()
    {
        return this.thumburl;
    }

    public void setLiveChatId(String livechatid)
    {
        this.livechatid = livechatid;
    }

    public String getLiveChatId()
    {
        return this.livechatid;
    }

    public void setIngestionAddress(IngestionInfo ingestionInfo)
    {
        mIngestionAddress = getIngestionAddress(false, ingestionInfo);
    }

    public String getIngestionAddress()
    {
        return mIngestionAddress;
    }

    public void setBackupIngestionAddress(IngestionInfo ingestionInfo)
    {
        mBackupIngestionAddress = getIngestionAddress(true, ingestionInfo);
    }

    public String getBackupIngestionAddress()
    {
        return mBackupIngestionAddress;
    }

    public void setBroadcastData(LiveBroadcast broadcast)
    {
        returnedBroadcast = broadcast;
    }

    public LiveBroadcast getBroadcastData()
    {
        return returnedBroadcast;
    }

    /**
     * Builds the full address the stream is pushed to. For the primary address, or a backup with
     * no "?", the result is address + "/" + stream name, for example base A and stream S give
     * "A/S". For a backup such as "A?x=1" the result is "A/S?x=1". Only the part between the first
     * and second "?" is kept as the query.
     */
    public String getIngestionAddress(boolean backupUrl, IngestionInfo ingestionInfo)
    {
        String serverURL = "";

        if ( backupUrl )
        {
            serverURL = ingestionInfo.getBackupIngestionAddress();
            if ( serverURL.contains("?") )
            {
                // 스트림 명은 쿼리 문자열 앞에 넣는다.
                return serverURL.split("\\?")[0] + "/" + ingestionInfo.getStreamName() + "?" + serverURL.split("\\?")[1];
            } else {
                serverURL = ingestionInfo.getBackupIngestionAddress();
                serverURL += "/";
                serverURL += ingestionInfo.getStreamName();
            }
        } else {
            serverURL = ingestionInfo.getIngestionAddress();
            serverURL += "/";
            serverURL += ingestionInfo.getStreamName();
        }

        return serverURL;
    }

    @Override
    public String toString()
    {
        // Omits the live chat id, bounce id, embed flag and the LiveBroadcast object.
        return id + " " + title + " " + thumburl + " " + mIngestionAddress + " " + mBackupIngestionAddress;
    }
}
