/*
 * Holds a group subscription's registration, subscription and training data, built from JSON by
 * the app's Gson instance, with several fields read from the snake_case keys named in their
 * annotations. The registration date is truncated to local midnight and cached on first read. The
 * training expiry date is exposed as raw milliseconds, as d/M/yyyy text, and as whole days left
 * from now.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SubsMeta extends Meta {

    @SerializedName("registration_date")
    private long regDate;
    /**
     * Cache for getRegDate, where zero means not yet computed; setRegDate does not clear it, so a
     * non-zero cache is returned as it stands.
     */
    private long userRegDate;
    @SerializedName("training_expiry_date")
    private long trainingExpiryDate;
    @SerializedName("req_training_hrs")
    private int reqTrainingHrs;
    @SerializedName("validity_period")
    private int trainingValidityDays;
    @SerializedName("subscription_date")
    private long subsDate;
    private String registration_id;
    private String ebook_course_code;
    private String groupId;
    private String uid;

    public static SubsMeta fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    public static SubsMeta fromJson(String json) {
        Gson gson = PelnomexApp.gson();
        SubsMeta meta = gson.fromJson(json, SubsMeta.class);
        return meta;
    }

    /**
     * Converts the required hours to minutes, e.g. 3 hours gives 180.
     */
    int getReqTrainingMins() {
        return reqTrainingHrs * 60;
    }

    long getRegDate() {
        // On the first call the raw registration time is cut to 00:00:00.000 in the device's
        // default time zone, so later comparisons work on whole calendar days.
        if (userRegDate == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(regDate));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            userRegDate = cal.getTimeInMillis();
        }
        return userRegDate;
    }

    public long getTrainingExpiryDate() {
        return trainingExpiryDate;
    }

    public String getTrainingExpiryDateText() {
        // The pattern pads nothing, so day 5 of month 3 prints as 5/3/ followed by the four-digit
        // year; the long is boxed and formatted as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy", Locale.getDefault());
        return sdf.format(trainingExpiryDate);
    }

    //Method to get difference between today's date and Expiry date;
    public int getDaysRemaining() {
        // Divides the millisecond difference by the 86400000 ms in a day as a float, then rounds.
        // An expiry 36 hours ahead gives 1.5, which rounds to 2; a past expiry gives zero or a
        // negative count.
        int days = Math.round((trainingExpiryDate - System.currentTimeMillis()) / 86400000f);
        return days;
    }

    public int getReqTrainingHrs() {
        return reqTrainingHrs;
    }

    public void setReqTrainingHrs(int reqTrainingHrs) {
        this.reqTrainingHrs = reqTrainingHrs;
    }

    //set registration date
    public void setRegDate(long regDate) {
        this.regDate = regDate;
    }

    //set expiry date
    public void setTrainingExpiryDate(long trainingExpiryDate) {
        this.trainingExpiryDate = trainingExpiryDate;
    }

    //get subscription date
    public long getSubsDate() {
        return subsDate;
    }

    //set subscription date
    public void setSubsDate(long subsDate) {
        this.subsDate = subsDate;
    }

    //set training validity days
    public void setTrainingValidityDays(int trainingValidityDays) {
        this.trainingValidityDays = trainingValidityDays;
    }

    //get training validity days
    public int getTrainingValidityDays() {
        return trainingValidityDays;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
