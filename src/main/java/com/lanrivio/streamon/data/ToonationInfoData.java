/*
 * Maps a JSON object onto Java fields through Gson, with each SerializedName giving the JSON key
 * and the field name serving only the Java side. All eleven fields are strings with no
 * initializers, so a key missing from the JSON leaves its field null rather than empty. The
 * getters and setters only read and write the fields; they do no checking.
 */
package com.lanrivio.streamon.data;

import com.google.gson.annotations.SerializedName;

public class ToonationInfoData {

    /**
     * Gson matches on the annotation string, not the field name, so renaming the field is harmless
     * while changing the quoted key stops this value from being filled.
     */
    @SerializedName("alert_controller")
    private String controller;

    @SerializedName("alertbox")
    private String alertBox;

    @SerializedName("chatbox")
    private String chatBox;

    @SerializedName("donation_goal")
    private String donationGoal;

    @SerializedName("donation_ticker")
    private String donationTicker;

    @SerializedName("eventbox")
    private String eventBox;

    @SerializedName("mini_donation")
    private String miniDonation;

    @SerializedName("ranking")
    private String ranking;

    @SerializedName("wishlist")
    private String wishList;

    @SerializedName("voting")
    private String voting;

    /**
     * The JSON key "accumulation" lands in a field called total, so searching the Java code for
     * the JSON name will not find getTotal or setTotal.
     */
    @SerializedName("accumulation")
    private String total;

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public String getAlertBox() {
        return alertBox;
    }

    public void setAlertBox(String alertBox) {
        this.alertBox = alertBox;
    }

    public String getChatBox() {
        return chatBox;
    }

    public void setChatBox(String chatBox) {
        this.chatBox = chatBox;
    }

    public String getDonationGoal() {
        return donationGoal;
    }

    public void setDonationGoal(String donationGoal) {
        this.donationGoal = donationGoal;
    }

    public String getDonationTicker() {
        return donationTicker;
    }

    public void setDonationTicker(String donationTicker) {
        this.donationTicker = donationTicker;
    }

    public String getEventBox() {
        return eventBox;
    }

    public void setEventBox(String eventBox) {
        this.eventBox = eventBox;
    }

    public String getMiniDonation() {
        return miniDonation;
    }

    public void setMiniDonation(String miniDonation) {
        this.miniDonation = miniDonation;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getWishList() {
        return wishList;
    }

    public void setWishList(String wishList) {
        this.wishList = wishList;
    }

    public String getVoting() {
        return voting;
    }

    public void setVoting(String voting) {
        this.voting = voting;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
