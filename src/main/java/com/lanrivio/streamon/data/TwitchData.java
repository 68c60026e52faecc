/*
 * Holds one linked Twitch account record (user number, Twitch id and name, stream key, main and
 * backup stream URLs, email, and creation text) and lets Android pass it between components
 * through a Parcel. All eight fields are strings defaulting to "". The Parcel constructor and
 * writeToParcel move them in one fixed order, which must be kept in step on both sides. The
 * getters and setters only read and write the fields.
 */
package com.lanrivio.streamon.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TwitchData implements Parcelable {

    private String userNo           = "";
    private String twitchId         = "";
    private String userName         = "";
    private String streamKey        = "";
    private String streamUrl        = "";
    private String streamUrlBackup  = "";
    private String userEmail        = "";
    private String created          = "";

    public TwitchData() { }

    /**
     * Reads in write order. Because every field is a string, a mismatch would raise no type error
     * and would instead swap values silently; for example, streamUrl would end up in streamKey.
     */
    protected TwitchData(Parcel in) {
        userNo          = in.readString();
        twitchId        = in.readString();
        userName        = in.readString();
        streamKey       = in.readString();
        streamUrl       = in.readString();
        streamUrlBackup = in.readString();
        userEmail       = in.readString();
        created         = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances; newArray returns an array of
     * nulls of the requested size.
     */
    public static final Creator<TwitchData> CREATOR = new Creator<TwitchData>() {
        @Override
        public TwitchData createFromParcel(Parcel in) {
            return new TwitchData(in);
        }

        @Override
        public TwitchData[] newArray(int size) {
            return new TwitchData[size];
        }
    };

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getTwitchId() {
        return twitchId;
    }

    public void setTwitchId(String twitchId) {
        this.twitchId = twitchId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The backup URL is stored beside streamUrl, and nothing in this class chooses between them.
     */
    public String getStreamUrlBackup() {
        return streamUrlBackup;
    }

    public void setStreamUrlBackup(String streamUrlBackup) {
        this.streamUrlBackup = streamUrlBackup;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Prints all eight fields as they are, the stream key and email included.
     */
    @Override
    public String toString() {
        return "TwitchData{" +
                "userNo='" + userNo + '\'' +
                ", twitchId='" + twitchId + '\'' +
                ", userName='" + userName + '\'' +
                ", streamKey='" + streamKey + '\'' +
                ", streamUrl='" + streamUrl + '\'' +
                ", streamUrlBackup='" + streamUrlBackup + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", created='" + created + '\'' +
                '}';
    }

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order mirrors the Parcel constructor exactly. A field added here must also be read
     * there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userNo);
        dest.writeString(twitchId);
        dest.writeString(userName);
        dest.writeString(streamKey);
        dest.writeString(streamUrl);
        dest.writeString(streamUrlBackup);
        dest.writeString(userEmail);
        dest.writeString(created);
    }
}
