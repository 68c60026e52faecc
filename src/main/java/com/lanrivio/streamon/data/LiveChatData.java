/*
 * Holds one entry of a live chat or event feed (sender, message text, gift details, role,
 * timestamps) as a mutable bean that Android can pass between components through a Parcel. Every
 * string field starts as "" and type starts at TYPE.CHAT, so a default-constructed instance reads
 * as an ordinary chat entry with empty text. The Parcel constructor and writeToParcel must move
 * the fields in exactly the same order: type first, then the thirteen strings, then date, giftCnt
 * and delta. CREATOR is the entry point the framework uses to reach the Parcel constructor.
 */
package com.lanrivio.streamon.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LiveChatData implements Parcelable {
    /**
     * The TYPE annotation is kept only in source, so it guides callers at compile time but does
     * not limit the int stored here; setType and the Parcel constructor can both put any value in.
     */
    private @TYPE int type      = TYPE.CHAT;
    private String userNo       = "";
    private String userType     = "";
    private String msg          = "";
    private String roomNo       = "";
    private String nickName     = "";
    private String thumbUrl     = "";
    private String strDate      = "";
    private String role         = "";
    private String color        = "";
    private String giftImgUrl   = "";
    private String giftCandyMsg = "";
    private String giftVoicePath = "";
    private String fanBadge     = "";
    /**
     * date and strDate are set separately and nothing in this class derives one from the other, so
     * a caller that changes one must update the other itself.
     */
    private long date           = 0;
    private int giftCnt         = 0;
    private int delta           = 0;

    public LiveChatData() { }

    /**
     * A Parcel carries no field names, so this constructor must read in the exact order
     * writeToParcel writes. If one side gains or loses a field, every later value shifts; for
     * example, an int would be read where a string was written. Setters accept null and the
     * strings are read back as written, so the "" defaults are not guaranteed after a round trip.
     */
    protected LiveChatData(Parcel in) {
        type            = in.readInt();
        userNo          = in.readString();
        userType        = in.readString();
        msg             = in.readString();
        roomNo          = in.readString();
        nickName        = in.readString();
        thumbUrl        = in.readString();
        strDate         = in.readString();
        role            = in.readString();
        color           = in.readString();
        giftImgUrl      = in.readString();
        giftCandyMsg    = in.readString();
        giftVoicePath   = in.readString();
        fanBadge        = in.readString();
        date            = in.readLong();
        giftCnt         = in.readInt();
        delta           = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray only allocates an
     * array of the given size, with every slot null.
     */
    public static final Creator<LiveChatData> CREATOR = new Creator<LiveChatData>() {
        @Override
        public LiveChatData createFromParcel(Parcel in) {
            return new LiveChatData(in);
        }

        @Override
        public LiveChatData[] newArray(int size) {
            return new LiveChatData[size];
        }
    };

    @Override
    public String toString() {
        // Builds one line of debugging text. Its field order differs from the Parcel order and has
        // no effect on it.
        return "LiveChatData{" +
                "type=" + type +
                ", userNo='" + userNo + '\'' +
                ", userType='" + userType + '\'' +
                ", msg='" + msg + '\'' +
                ", roomNo='" + roomNo + '\'' +
                ", nickName='" + nickName + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", date=" + date +
                ", strDate='" + strDate + '\'' +
                ", role='" + role + '\'' +
                ", giftCnt=" + giftCnt +
                ", delta=" + delta +
                ", color='" + color + '\'' +
                ", giftImgUrl='" + giftImgUrl + '\'' +
                ", giftCandyMsg='" + giftCandyMsg + '\'' +
                ", giftVoicePath='" + giftVoicePath + '\'' +
                '}';
    }

    public String getFanBadge() { return fanBadge; }

    public void setFanBadge(String fanBadge) { this.fanBadge = fanBadge; }

    public String getUserNo() { return userNo; }

    public void setUserNo(String userNo) { this.userNo = userNo; }

    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }

    public String getRoomNo() { return roomNo; }

    public void setRoomNo(String roomNo) { this.roomNo = roomNo; }

    public String getNickName() { return nickName; }

    public void setNickName(String nickName) { this.nickName = nickName; }

    public String getThumbUrl() { return thumbUrl; }

    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }

    public void setDate(long date) { this.date = date; }

    public long getDate() { return date; }

    public String getStrDate() { return strDate; }

    public void setStrDate(String strDate) { this.strDate = strDate; }

    public int getType() { return type; }

    /**
     * The parameter carries no TYPE annotation, so this setter passes any int straight through.
     */
    public void setType(int type) { this.type = type; }

    public String getRole() { return role; }

    public void setRole(String role) { this.role = role; }

    public int getGiftCnt() { return giftCnt; }

    public void setGiftCnt(int giftCnt) { this.giftCnt = giftCnt; }

    public String getGiftCandyMsg() { return giftCandyMsg; }

    public void setGiftCandyMsg(String giftCandyMsg) { this.giftCandyMsg = giftCandyMsg; }

    public String getGiftImgUrl() { return giftImgUrl; }

    public void setGiftImgUrl(String giftImgUrl) { this.giftImgUrl = giftImgUrl; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public int getDelta() { return delta; }

    public void setDelta(int delta) { this.delta = delta; }

    public String getUserType() { return userType; }

    public void setUserType(String userType) { this.userType = userType; }

    public String getGiftVoicePath() { return giftVoicePath; }

    public void setGiftVoicePath(String giftVoicePath) { this.giftVoicePath = giftVoicePath; }

    @Override
    public int describeContents() {
        // Returns 0 because the object writes only plain values, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order mirrors the Parcel constructor field for field, and the two must change
        // together.
        parcel.writeInt(type);
        parcel.writeString(userNo);
        parcel.writeString(userType);
        parcel.writeString(msg);
        parcel.writeString(roomNo);
        parcel.writeString(nickName);
        parcel.writeString(thumbUrl);
        parcel.writeString(strDate);
        parcel.writeString(role);
        parcel.writeString(color);
        parcel.writeString(giftImgUrl);
        parcel.writeString(giftCandyMsg);
        parcel.writeString(giftVoicePath);
        parcel.writeString(fanBadge);
        parcel.writeLong(date);
        parcel.writeInt(giftCnt);
        parcel.writeInt(delta);
    }

    /**
     * String constants for the role field. Because role itself is a plain unannotated String,
     * these values are not enforced anywhere in this class. NONE has the same value the role field
     * starts with.
     */
    @Retention(RetentionPolicy.SOURCE)
    public  @interface Role {
        String   NONE = "";
        String   USER_ROLE_GM  = "gm";
        String   USER_ROLE_MANAGER = "manager";
        String   USER_ROLE_OWNER= "owner";
    }

    /**
     * Int constants 0 to 19 for the type field. They cross a Parcel as raw ints through writeInt
     * and readInt, so both sides must agree on the numbers themselves, not the names, and a value
     * outside this list is stored without complaint.
     */
    @Retention(RetentionPolicy.SOURCE)
    public  @interface TYPE {
        int JOIN                = 0;
        int LEAVE               = 1;
        int CHAT                = 2;
        int CHAT_YOUTUBE        = 3;
        int CHAT_SUPER_YOUTUBE  = 4;
        int CHAT_TWITCH         = 5;
        int KICK                = 6;
        int GIFT                = 7;
        int SHUTUP              = 8;
        int MEGAPHONE           = 9;
        int OPENED              = 10;
        int CLOSED              = 11;
        int ADMIN               = 12;
        int VOTE                = 13;
        int RECOMMEND           = 14;
        int FOLLOW              = 15;
        int YTSUBSCRIBE         = 16;
        int YTLIKE              = 17;
        int FAN                 = 18;
        int CHAT_BOT            = 19;
    }
}
