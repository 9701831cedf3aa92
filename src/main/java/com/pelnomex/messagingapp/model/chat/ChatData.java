/*
 * Describes one item attached to a chat message: its name, path, type and source, upload state,
 * form schedule and target audience. It is read and written through Gson and Firebase. Getters
 * marked @Exclude are derived views that Firebase mapping skips. isForm, onlyForAdmin and
 * onlyForMember feed isAvailableForUser, which decides whether a form is shown to an admin or to a
 * member.
 */
package com.pelnomex.messagingapp.model.chat;

import android.text.TextUtils;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_SOURCE_TYPE;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_TYPE;
import com.pelnomex.messagingapp.utils.Constants.LP_ACCESS_TO;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatData {

    /**
     * One formatter is shared by every instance: unpadded day, short month name and four-digit
     * year, in the default locale read when the class loads.
     */
    private static final SimpleDateFormat DATE_FORMATTER_SHORT_MONTH = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

    private String nid;
    private String name;
    /**
     * Starts as an empty string rather than null, so readers get "" unless a setter or
     * deserialized data replaces it.
     */
    private String templateId = "";
    private String path;
    private String status;
    private String subType = "";
    private CHAT_DATA_SOURCE_TYPE sourceType;
    private CHAT_DATA_TYPE type;
    private LP_ACCESS_TO accessTo;
    private long size;
    private boolean isUploaded;
    private long publishOn;
    private long deadline;
    private long completionDate;
    private int noOfQuestions;

    public ChatData() {
    }

    /**
     * This constructor and the no-arg one leave nid null, which getNid reports as "".
     */
    public ChatData(String name, CHAT_DATA_TYPE type, CHAT_DATA_SOURCE_TYPE sourceType) {
        this.name = name;
        this.type = type;
        this.sourceType = sourceType;
    }

    public ChatData(String nid, String name, long publishOn, long deadline, CHAT_DATA_TYPE type, CHAT_DATA_SOURCE_TYPE sourceType) {
        this.nid = nid;
        this.name = name;
        this.type = type;
        this.publishOn = publishOn;
        this.deadline = deadline;
        this.sourceType = sourceType;
    }


    /**
     * Gson builds the object through the no-arg constructor, so fields missing from the JSON keep
     * their initializer defaults.
     */
    public static ChatData fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, ChatData.class);
    }

    public String getName() {
        return name;
    }

    public String getNid() {
        return nid != null ? nid : "";
    }

    public void setPath(String path) { this.path = path; }

    public String getPath() {
        return path;
    }
    public long getSize() {
        return size;
    }

    public long getCompletionDate() {
        return completionDate;
    }

    public String getStatus() {
        return status;
    }

    @Exclude
    public boolean isFailed() {
        // The match ignores case, so "FAILED" also counts; a null status is never a failure.
        if (status != null)
            return status.equalsIgnoreCase("failed");
        return false;
    }

    public void setIsUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public CHAT_DATA_TYPE getType() {
        return type;
    }

    public boolean isForm(){
        return type == CHAT_DATA_TYPE.form;
    }

    /**
     * Non-form items are always available; a form with a null accessTo passes for both admins and
     * members. The caller passes whether the user is a group admin: an admin is refused a form
     * only for members, a member one only for admins.
     */
    public boolean isAvailableForUser(boolean isAdmin){
        if (!isForm())
            return true;
        else {
            if (isAdmin)
                return !onlyForMember();
            else
                return !onlyForAdmin();
        }
    }

    public CHAT_DATA_SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public boolean getIsUploaded() {
        return isUploaded;
    }

    public void setNoOfQuestions(int noOfQuestions) {
        this.noOfQuestions = noOfQuestions;
    }

    public int getNoOfQuestions() {
        return noOfQuestions;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    @Exclude
    public boolean isUploaded() {
        // Firebase maps the stored flag through getIsUploaded and skips this view, in which a
        // youtube source counts as uploaded whatever the flag holds.
        if (sourceType == CHAT_DATA_SOURCE_TYPE.youtube)
            return true;
        return isUploaded;
    }

    @Exclude
    public String getYoutubeVideoId() {
        // The id comes from the stored path through PelnomexUtils; with no path the result is an
        // empty string.
        if (path != null)
            return PelnomexUtils.getVideoIdFromYoutubeUrl(path);
        return "";
    }

    public long getPublishOn() {
        return publishOn;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getSubType() {
        return subType;
    }

    public void setAccessTo(LP_ACCESS_TO accessTo) {
        this.accessTo = accessTo;
    }

    public LP_ACCESS_TO getAccessTo() {
        return accessTo;
    }

    /**
     * With a null accessTo, both onlyForAdmin and onlyForMember are false.
     */
    public boolean onlyForAdmin(){
        return (accessTo == LP_ACCESS_TO.groupAdmin);
    }

    public boolean onlyForMember(){
        return (accessTo == LP_ACCESS_TO.groupMember);
    }

    public boolean isPdfUpload() {
        // TextUtils.isEmpty covers both null and "", and neither counts as a PDF upload.
        if (!TextUtils.isEmpty(subType))
            return subType.equalsIgnoreCase("pdfUpload");
        return false;

    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Exclude
    public String getCompletionDateString() {
        // format(Object) takes the long boxed as a Number and reads it as epoch milliseconds, so a
        // value of 0 prints the epoch day in the device time zone.
        return DATE_FORMATTER_SHORT_MONTH.format(completionDate);
    }

    @Exclude
    public String toJson() {
        // Gson reads fields, not getters, so the @Exclude views add no properties to this text.
        return PelnomexApp.gson().toJson(this);
    }
}
