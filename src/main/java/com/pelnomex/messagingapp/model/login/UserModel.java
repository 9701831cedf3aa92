/*
 * Holds a user's profile, contact, time zone, auth token and chat-list state, read and written as
 * JSON through the app's Gson instance. Fields marked Exclude are skipped by Firebase database
 * mapping. Display values fall back when data is missing: the name and roll number fall back to
 * the login id, which is the email or the mobile number depending on the app config. Chat ids are
 * derived by comparing this user's numeric id with that of the signed-in user from
 * PelnomexApp.userModel().
 */
package com.pelnomex.messagingapp.model.login;

import android.text.TextUtils;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserModel {

    private String verification;
    private String type;
    private String profileAvatar;
    private String id;
    private String createdBy;
    private String name;
    private String password;
    private String moNo;
    private String email;
    private String company;

    /**
     * getRollNo falls back to the login id when this is null or empty.
     */
    @Exclude
    private String rollNo;
    private String industry;
    private String updatedBy;
    private String orgId;
    private long createdOn;
    private long updatedOn;
    private int status;
    private int accessLevel;
    private String[] ownBranches;
    private boolean isAdmin;
    private Constants.REG_STATUS registrationStatus;
    /**
     * These defaults hold for the no-arg constructor, and also when Gson fills an object whose
     * JSON lacks these keys. 19800000 ms is 5.5 hours, matching the zone name.
     */
    private String timeZone = "Asia/Calcutta";
    private Long timeZoneOffset = 19800000L;
    private String presenceId = "";
    private String firebaseAuthToken;
    private String firebaseAuthTokenOld;
    private String registrationId;

    /**
     * Local chat-list state (last message time, seen time, unseen count), kept out of Firebase
     * mapping by Exclude.
     */
    @Exclude
    private long lastMsgAt;
    @Exclude
    private long msgSeenAt;
    @Exclude
    private int unseenMsgs;


    public UserModel() {
    }

    /**
     * rollNo, ownBranches and registrationStatus are not parameters, so they stay null here; a
     * null timeZoneOffset makes getTimeZoneOffset throw on unboxing.
     */
    public UserModel(String id, String verification, String type, String profileAvatar, String createdBy, String name, String password, String moNo, String updatedBy, String orgId, String firebaseAuthToken, String firebaseAuthTokenOld, String registrationId, String company, String email, String industry, String timeZone, long createdOn, long updatedOn, Long timeZoneOffset, int status, int accessLevel, String presenceId, boolean isAdmin, int unseenMsgs) {
        this.id = id;
        this.verification = verification;
        this.type = type;
        this.profileAvatar = profileAvatar;
        this.createdBy = createdBy;
        this.name = name;
        this.password = password;
        this.moNo = moNo;
        this.updatedBy = updatedBy;
        this.orgId = orgId;
        this.firebaseAuthToken = firebaseAuthToken;
        this.firebaseAuthTokenOld = firebaseAuthTokenOld;
        this.registrationId = registrationId;
        this.company = company;
        this.email = email;
        this.industry = industry;
        this.timeZone = timeZone;
        this.createdOn = createdOn;
        this.updatedOn = updatedOn;
        this.timeZoneOffset = timeZoneOffset;
        this.status = status;
        this.accessLevel = accessLevel;
        this.presenceId = presenceId;
        this.isAdmin = isAdmin;
        this.unseenMsgs = unseenMsgs;
    }

    /**
     * Method To create the model from JSON Object
     *
     * @param json Json object
     * @return the parsed model
     */
    public static UserModel fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    /**
     * Returns the UserModel Model from Json String
     * <p>
     * Method To Create the model from json string
     *
     * @param json The json string
     */
    public static UserModel fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, UserModel.class);
    }

    public String getVerification() {
        return verification;
    }

    public String getType() {
        return type;
    }

    public Constants.REG_STATUS getRegistrationStatus() {
        return registrationStatus;
    }

    public String getId() {
        return id;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getName() {
        // A null or empty name yields the login id instead.
        return haveName() ? name : getLoginId();
    }

    public boolean haveName(){
        return name != null && !name.isEmpty();
    }

    public String getLastMsgAt() {
        return PelnomexUtils.getRelativeTimeString(lastMsgAt);
    }

    public void setLastMsgAt(long lastMsgAt) {
        this.lastMsgAt = lastMsgAt;
    }

    public String getPassword() {
        return password;
    }

    public String getMoNo() {
        return moNo;
    }

    public String getEmail() {
        return email;
    }

    public String getLoginId(){
        // The app config's primary-contact flag picks email or mobile number, and either may be
        // null.
        return PelnomexApp.appConfig().isPrimaryContactEmail() ?
                getEmail() : getMoNo();
    }

    public String getCompany() {
        return company;
    }

    public String getIndustry() {
        return industry;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getOrgId() {
        return orgId;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public int getStatus() {
        return status;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String[] getOwnBranches() {
        return ownBranches;
    }

    public String getProfileAvatar() {
        // A null or empty avatar falls back to the name "svg-1", which getProfileAvatarResource
        // then maps to a drawable resource id.
        if (profileAvatar == null || profileAvatar.isEmpty())
            return "svg-1";

        return profileAvatar;
    }

    public int getProfileAvatarResource() {
        return PelnomexUtils.avatarResourceFromName(getProfileAvatar());
    }

    public String getFirebaseAuthToken() {
        return firebaseAuthToken;
    }

    public void setFirebaseAuthToken(String firebaseAuthToken) {
        this.firebaseAuthToken = firebaseAuthToken;
    }

    public String getFirebaseAuthTokenOld() {
        return firebaseAuthTokenOld;
    }

    public void setFirebaseAuthTokenOld(String firebaseAuthTokenOld) {
        this.firebaseAuthTokenOld = firebaseAuthTokenOld;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public String getChatId() {
        // Both ids must be "usr" followed by digits that fit an int, or parseInt throws. The lower
        // number always comes first, so both users derive the same key: signed-in usr7 viewing
        // usr12 gives 12 > 7, so ch_usr7_usr12, and usr12 viewing usr7 takes the else branch to
        // the same string.
        int thisId = Integer.parseInt(PelnomexApp.userModel().getId().replace("usr", ""));
        int otherId = Integer.parseInt(id.replace("usr", ""));
        if (
                otherId > thisId
        )
            return "ch_" + PelnomexApp.userModel().getId() + "_" + this.id;
        else
            return "ch_" + this.id + "_" + PelnomexApp.userModel().getId();
    }

    public void setMsgSeenAt(long msgSeenAt) {
        this.msgSeenAt = msgSeenAt;
    }

    public String getMsgSeenAt() {
        // Zero or less means no seen time is recorded, so an empty string is shown.
        return msgSeenAt > 0 ? PelnomexUtils.getRelativeTimeString(msgSeenAt) : "";
    }

    public int getUnseenMsgs() {
        return unseenMsgs;
    }

    public void setUnseenMsgs(int unseenMsgs) {
        this.unseenMsgs = unseenMsgs;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getExChatId() {
        return "ex_" + id;
    }

    public boolean isNewUser() {
        // True exactly when haveName is false.
        return name == null || name.isEmpty();
    }

    /**
     * Method To get the json string of the current model
     */
    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfileAvatar(String profileAvatar) {
        this.profileAvatar = profileAvatar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMoNo(String moNo) {
        this.moNo = moNo;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public long getTimeZoneOffset() {
        // Unboxes the Long, so a null offset throws here.
        return timeZoneOffset;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneOffset(long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public TimeZone getUserTimeZone() {
        // The offset in milliseconds is cast to int; it is a fixed offset with no daylight-saving
        // rules, and the id only labels it.
        return new SimpleTimeZone((int) getTimeZoneOffset()
                , getTimeZone());
    }

    public void setTimeZoneOffset(Long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getPresenceId() {

        // Never return null
        if (presenceId == null) presenceId = "";

        return presenceId;
    }

    public void setPresenceId(String presenceId) {
        this.presenceId = presenceId;
    }


    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRollNo() {
        // A null or empty roll number falls back to the email or mobile login id.
        return TextUtils.isEmpty(this.rollNo) ? getLoginId() : this.rollNo;
    }
}
