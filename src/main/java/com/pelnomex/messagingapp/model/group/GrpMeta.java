/*
 * Group metadata read alongside GroupModel, adding schedule type, label, publish mode, dates,
 * limits and join-code settings to the shared Meta fields. The raw string keys are compared
 * against the private constant holders at the end to decide the group's kind, icon and publish
 * mode. The date helpers accept epoch-millisecond digit strings and fall back to Meta's creation
 * time or the current moment.
 */
package com.pelnomex.messagingapp.model.group;

import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.base.Meta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class GrpMeta extends Meta {
    /**
     * These defaults hold when the JSON omits the keys: a classroom ("fixed") schedule, a
     * broadcast label and day-by-day publishing.
     */
    private String scheduleType = GROUP_TYPE.CLASSROOM;
    private String label = GROUP_LABEL.BROADCAST;
    private String publishMode = GROUP_PUB_MODE.BY_DAY;

    private long expiry;
    private String startDate, endDate;
    private int userMaxAge, resourceDelHour, requiredTimeSpent;
    private int noOfUsers;
    private boolean isPublish, isJoinByCode;
    private String code, offlineUrl, courseImage;

    public String getEndDate() {
        return endDate;
    }

    /**
     * Self-learning groups always show the creation date; other groups use startDate when it is a
     * non-empty digit string of epoch milliseconds. Both paths format as dd/MM/yyyy, and a digit
     * string too long for a long throws NumberFormatException.
     */
    public String getCreatedDate() {
        Date date;

        if (isSelfLearningGroup() || TextUtils.isEmpty(startDate) || !TextUtils.isDigitsOnly(startDate)) {
            date = new Date(getCreatedOn());
        } else {
            date = new Date(Long.valueOf(startDate));
        }
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    public long getStartDateInMillis() {
        // Falls back to the creation time when startDate is absent, empty or not purely digits.
        if (!TextUtils.isEmpty(startDate) && TextUtils.isDigitsOnly(startDate)) {
            return Long.parseLong(startDate);
        }
        return getCreatedOn();
    }

    public long getEndDateInMillis() {
        if (!TextUtils.isEmpty(endDate) && TextUtils.isDigitsOnly(endDate)) {
            return Long.parseLong(endDate);
        }
        // A missing, empty or non-numeric end date is treated as the current moment, so the range
        // stays open-ended.
        return (new Date()).getTime();
    }

    /**
     * Expects ISO-style text matching the pattern below and reformats it to dd/MM/yyyy; when
     * parsing fails, e.g. for a millisecond digit string, the raw text is returned unchanged.
     */
    public String getStartDate() {
        if (startDate == null) return "";
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).parse(startDate);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startDate;
    }

    public int getNoOfUsers() {
        return noOfUsers;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Package-private accessors read by GroupModel, which exposes them through its own getters.
     */
    int getUserMaxAge() {
        return userMaxAge;
    }

    int getResourceDelHour() {
        return resourceDelHour;
    }

    long getExpiry() {
        return expiry;
    }

    int getRequiredTimeSpent() {
        return requiredTimeSpent;
    }

    /**
     * Switching on a null scheduleType throws NullPointerException; "float" and "elearning" share
     * the self-learning icon, and any unknown value gets the classroom icon.
     */
    int getGroupIcon() {
        switch (scheduleType) {
            case GROUP_TYPE.SELF_LEARNING:
            case GROUP_TYPE.ELEARNING:
                return R.drawable.ic_grp_self_learning;
            case GROUP_TYPE.CONFERENCE:
                return R.drawable.ic_grp_conference;
            case GROUP_TYPE.OPERATIONS:
                return R.drawable.ic_grp_operations;
            default:
                return R.drawable.ic_grp_classroom;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCourseImage() {
        return courseImage;
    }

    public void setCourseImage(String courseImage) {
        this.courseImage = courseImage;
    }

    public boolean isPublish() {
        return isPublish;
    }

    public void setPublish(boolean publish) {
        isPublish = publish;
    }

    public boolean isJoinByCode() {
        return isJoinByCode;
    }

    public void setJoinByCode(boolean joinByCode) {
        isJoinByCode = joinByCode;
    }

    public String getOfflineUrl() {
        return offlineUrl;
    }

    public void setOfflineUrl(String offlineUrl) {
        this.offlineUrl = offlineUrl;
    }

    /**
     * Each check compares the raw key with equals, so case must match exactly and a null key
     * throws.
     */
    boolean isClassroomGroup() {
        return scheduleType.equals(GROUP_TYPE.CLASSROOM);
    }

    boolean isBroadCastGroup() {
        return label.equals(GROUP_LABEL.BROADCAST);
    }

    /**
     * Only "float" counts here; "elearning" shares the icon but is not treated as self-learning.
     */
    public boolean isSelfLearningGroup() {
        return scheduleType.equals(GROUP_TYPE.SELF_LEARNING);
    }

    boolean isConferenceGroup() {
        return scheduleType.equals(GROUP_TYPE.CONFERENCE);
    }

    boolean isOperationsGroup() {
        return scheduleType.equals(GROUP_TYPE.OPERATIONS);
    }

    boolean isPublishByDay() {
        return publishMode.equals(GROUP_PUB_MODE.BY_DAY);
    }

    /**
     * Values of label; isBroadCastGroup compares against BROADCAST.
     */
    private class GROUP_LABEL {
        static final String LEARNING = "learning";
        static final String BROADCAST = "broadcast";
    }

    /**
     * Values of scheduleType; classroom is stored as "fixed" and self-learning as "float".
     */
    private class GROUP_TYPE {
        static final String CLASSROOM = "fixed";
        static final String SELF_LEARNING = "float";
        static final String ELEARNING = "elearning";
        static final String CONFERENCE = "conference";
        static final String OPERATIONS = "operations";
    }

    private class GROUP_PUB_MODE {
        static final String ALL_AT_ONCE = "allAtOnce";
        static final String BY_DAY = "byDay";
    }
}
