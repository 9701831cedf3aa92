/*
 * Describes one lesson-plan item, parsed by the app's Gson, and decides when a non-admin may open
 * it. publishOn is read either as an absolute server timestamp or, when publishing by day, as a
 * day number counted from the user's group join time; isDisabled and getPublishDate pick between
 * the two readings. generateChatData converts the item into a ChatData message, using getChatType
 * for the message type, getShareUrl for its path and the sub type for its source.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LPMeta extends Meta {

    /**
     * Absolute publish times use month/day/two-digit year with a 12-hour clock; per-day dates use
     * day, full month name and year. Both use the default locale at the time the class loads.
     */
    private static final SimpleDateFormat PUBLISH_DATE_FORMATTER = new SimpleDateFormat("M/d/yy hh:mm aa", Locale.getDefault());
    private static final SimpleDateFormat FOLDER_NAME_DATE_FORMATTER = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

    private String refId, url, relPath, parentName;
    private long publishOn, deadline;
    private String[] tagList;
    private int noOfQuestions;

    private Constants.LP_SUB_TYPE   subType;
    private Constants.LP_BOOK_TYPE  bookType;
    private Constants.LP_ACCESS_TO  accessTo;
    private String                  templateId  = "";
    private int pageIndex;

    /**
     * Sets only the name and page index; the other fields keep their defaults, with templateId
     * empty.
     */
    public LPMeta(String name, int pageIndex) {
        this.name = name;
        setPageIndex(pageIndex);
    }

    public static LPMeta fromJson(JSONObject meta) {
        return fromJson(meta.toString());
    }

    public static LPMeta fromJson(String meta) {
        return PelnomexApp.gson().fromJson(meta, LPMeta.class);
    }

    public String getRefId() {
        return refId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns an empty string for a null url; otherwise extraction is left to PelnomexUtils.
     */
    public String getYoutubeVideoId() {
        return url != null ? PelnomexUtils.getVideoIdFromYoutubeUrl(url) : "";
    }

    public String getRelPath() {
        return relPath;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String[] getTagList() {
        return tagList;
    }

    public long getPublishOn() {
        return publishOn;
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * Treats publishOn as a 1-based day number: day 1 is the join time itself, and day 3 is join
     * time plus 2 × 86,400,000 = 172,800,000 ms. The arithmetic stays in long because publishOn is
     * long.
     */
    private long getPublishOnForUser(long grpJoinedOn) {
        return grpJoinedOn + ((publishOn - 1) * 24 * 60 * 60 * 1000);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * A zero publishOn means published immediately; otherwise the item opens once server time
     * reaches the timestamp.
     */
    private boolean isPublished() {
        return publishOn == 0 || PelnomexUtils.currentServerTimeStamp() >= publishOn;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Same rule as isPublished, applied to the join-relative time from getPublishOnForUser.
     */
    private boolean isPublishedForUser(long grpJoinedOn) {
        return getPublishOnForUser(grpJoinedOn) == 0 || PelnomexUtils.currentServerTimeStamp() >= getPublishOnForUser(grpJoinedOn);
    }

    /**
     * Admins are never disabled; for others the item stays locked until its publish moment, with
     * isPerDayPublish choosing the per-day or the absolute reading.
     */
    public boolean isDisabled(boolean isAdmin, boolean isPerDayPublish, long grpJoinedOn) {
        if (isAdmin) {
            return false;
        } else {
            return isPerDayPublish ?!isPublishedForUser(grpJoinedOn):!isPublished();
        }
    }

    /**
     * Per-day mode gives a day-month-year date counted from the join time; otherwise the absolute
     * timestamp with time of day.
     */
    public String getPublishDate(boolean isPerDayPublish, long grpJoinedOn) {
        return isPerDayPublish ? getPublishDateForUser(grpJoinedOn) : publishDate();
    }

    private String publishDate() {
        return PUBLISH_DATE_FORMATTER.format(new Date(publishOn));
    }

    public String getPublishDateForUser(long grpJoinedOn) {
        return FOLDER_NAME_DATE_FORMATTER.format(new Date(getPublishOnForUser(grpJoinedOn)));
    }

    /**
     * When searchEnum returns null, the type falls back to FOLDER, so callers never see null.
     */
    public Constants.LP_TYPE getLpType() {
        Constants.LP_TYPE lpType = PelnomexUtils.searchEnum(Constants.LP_TYPE.class, getType());
        return lpType != null ? lpType : Constants.LP_TYPE.FOLDER;
    }

    /**
     * DOCUMENT maps to "pdf"; every other type uses getLpType().toString() in lower case.
     */
    public String getLuType() {
        String type;
        switch (getLpType()) {
            case DOCUMENT: type = "pdf"; break;
            default: type = getLpType().toString();
        }
        return type.toLowerCase();
    }

    public Constants.LP_SUB_TYPE getSubType() {
        return subType;
    }

    public void setSubType(Constants.LP_SUB_TYPE subType) {
        this.subType = subType;
    }

    public Constants.LP_BOOK_TYPE getBookType() {
        return bookType;
    }

    public void setBookType(Constants.LP_BOOK_TYPE bookType) {
        this.bookType = bookType;
    }

    public int getNoOfQuestions() {
        return noOfQuestions;
    }

    public void setNoOfQuestions(int questionCount) {
        this.noOfQuestions = questionCount;
    }


    /**
     * Videos share their url; every other type shares its relPath.
     */
    public String getShareUrl() {
        return (getLpType() == Constants.LP_TYPE.VIDEO) ? url : relPath;
    }

    /**
     * Builds a message marked as uploaded whose path is getShareUrl. The source defaults to amazon
     * and switches to the CHAT_DATA_SOURCE_TYPE constant named by the lower-cased subType; a
     * subType with no such constant keeps amazon after the exception is printed. PDF uploads get
     * the sub type "pdfUpload", and question counts are copied only for assessments and surveys.
     */
    public ChatData generateChatData() {
        Constants.CHAT_DATA_TYPE type = getChatType();

        Constants.CHAT_DATA_SOURCE_TYPE sourceType = Constants.CHAT_DATA_SOURCE_TYPE.amazon;

        if (subType != null) {
            try {
                sourceType = Constants.CHAT_DATA_SOURCE_TYPE.valueOf(getSubType().toString().toLowerCase());

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        ChatData cd = new ChatData(getId(), getName(), publishOn, deadline, type, sourceType);
        cd.setIsUploaded(true);
        cd.setPath(getShareUrl());
        cd.setAccessTo(accessTo);

        if (isPdfUpload()) {
            cd.setSubType("pdfUpload");
        }
        if (getLpType() == Constants.LP_TYPE.ASSESSMENT || getLpType() == Constants.LP_TYPE.SURVEY) {
            cd.setNoOfQuestions(noOfQuestions);
        }
        cd.setTemplateId(templateId);
        return cd;
    }

    public Constants.LP_ACCESS_TO getAccessTo() {
        return accessTo;
    }

    /**
     * A null accessTo makes both onlyForAdmin and onlyForMember false.
     */
    public boolean onlyForAdmin() {
        return accessTo == Constants.LP_ACCESS_TO.groupAdmin;
    }

    public boolean onlyForMember() {
        return accessTo == Constants.LP_ACCESS_TO.groupMember;
    }

    public boolean isAssmt() {
        return getLpType() == Constants.LP_TYPE.ASSESSMENT;
    }

    public boolean isPdfUpload() {
        return getSubType() == Constants.LP_SUB_TYPE.PDF_UPLOAD;
    }

    private Constants.CHAT_DATA_TYPE getChatType() {
        // Defaults to pdf, including documents whose subType is neither PDF nor HTML, or is absent.
        Constants.CHAT_DATA_TYPE type = Constants.CHAT_DATA_TYPE.pdf;

        // getLpType cannot return null because of its FOLDER fallback, so this switch never throws
        // on a null enum; types without a case, such as FOLDER, keep pdf.
        switch (getLpType()) {
            case DOCUMENT:
                if (subType != null)
                    switch (subType) {
                        case PDF: type = Constants.CHAT_DATA_TYPE.pdf; break;
                        case HTML: type = Constants.CHAT_DATA_TYPE.html; break;
                    }
                break;
            case VIDEO: type = Constants.CHAT_DATA_TYPE.video; break;
            case IMAGE: type = Constants.CHAT_DATA_TYPE.image; break;
            case FORM: type = Constants.CHAT_DATA_TYPE.form; break;
            case ASSESSMENT: type = Constants.CHAT_DATA_TYPE.assessment; break;
            case SURVEY: type = Constants.CHAT_DATA_TYPE.survey; break;
        }

        return type;
    }
}
