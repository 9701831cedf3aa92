/*
 * Holds one offline group: its ids, name, page count and page mapping, training expiry and
 * validity, last sync time, downloaded flag and bookmark list. The nested StringConverter is a
 * greenDAO PropertyConverter that stores the bookmark list as one comma-joined string column and
 * rebuilds the list on load. The display helpers split the name at its dash into a title and a
 * caption. They also read trainingExpiryDate as epoch milliseconds against
 * System.currentTimeMillis() to format the date, count the days left and test for expiry.
 */
package com.pelnomex.messagingapp.model.offline;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.greendao.converter.PropertyConverter;

public class OfflineGroup {

    private String id;
    private String name;
    private String parent_team_id;
    private String lessPlanId;
    private String pageIndexMapping;

    private int totalPages = 0;
    /**
     * Epoch milliseconds. The default of 0 lies in the past, so a group built with the no-argument
     * constructor counts as expired and shows a negative day count until a date is set.
     */
    private long trainingExpiryDate = 0;
    private long lastSyncedDate = 0;
    private int trainingValidityDays = 0;
    private boolean isDownloaded = false;

    /**
     * Left null by the no-argument constructor; the converter stores null and an empty list alike
     * as an empty string.
     */
    private ArrayList<String> bookmarks;

    public OfflineGroup(String id, String name, String parent_team_id,
            String lessPlanId, String pageIndexMapping, int totalPages,
            long trainingExpiryDate, long lastSyncedDate,
            int trainingValidityDays, boolean isDownloaded,
            ArrayList<String> bookmarks) {
        this.id = id;
        this.name = name;
        this.parent_team_id = parent_team_id;
        this.lessPlanId = lessPlanId;
        this.pageIndexMapping = pageIndexMapping;
        this.totalPages = totalPages;
        this.trainingExpiryDate = trainingExpiryDate;
        this.lastSyncedDate = lastSyncedDate;
        this.trainingValidityDays = trainingValidityDays;
        this.isDownloaded = isDownloaded;
        this.bookmarks = bookmarks;
    }

    public OfflineGroup() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent_team_id() {
        return parent_team_id;
    }

    public void setParent_team_id(String parent_team_id) {
        this.parent_team_id = parent_team_id;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public long getTrainingExpiryDate() {
        return trainingExpiryDate;
    }

    public void setTrainingExpiryDate(long trainingExpiryDate) {
        this.trainingExpiryDate = trainingExpiryDate;
    }

    public int getTrainingValidityDays() {
        return this.trainingValidityDays;
    }
    public void setTrainingValidityDays(int trainingValidityDays) {
        this.trainingValidityDays = trainingValidityDays;
    }

    public boolean getIsDownloaded() {
        return this.isDownloaded;
    }
    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }
    public String getLessPlanId() {
        return this.lessPlanId;
    }
    public void setLessPlanId(String lessPlanId) {
        this.lessPlanId = lessPlanId;
    }

    public String getPageIndexMapping() {
        return pageIndexMapping;
    }

    public void setPageIndexMapping(String pageIndexMapping) {
        this.pageIndexMapping = pageIndexMapping;
    }

    public ArrayList<String> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(ArrayList<String> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public static class StringConverter implements PropertyConverter<ArrayList<String>, String>{

        @Override
        public ArrayList<String> convertToEntityProperty(String databaseValue) {
            // Checked first because splitting an empty string would give a one-element list
            // holding an empty string rather than an empty list.
            if(TextUtils.isEmpty(databaseValue))
                return new ArrayList<>();
            else
                return new ArrayList<String>(Arrays.asList(databaseValue.split(",")));
        }

        @Override
        public String convertToDatabaseValue(ArrayList<String> entityProperty) {
            if(entityProperty == null || entityProperty.isEmpty())
                return "";
            else {
                return  TextUtils.join(",",entityProperty);
            }
        }
    }

    public String getGroupName(){
        String userFriendlyName = this.name;
        // Keeps the text before the first dash, so "Safety-Level 1" gives "Safety"; a name without
        // a dash is returned whole.
        if(userFriendlyName.contains("-")){
            userFriendlyName = userFriendlyName.split("-")[0];
        }

        return userFriendlyName;
    }

    public String getGroupCaption(){
        String userFriendlyCaption = "";
        String userFriendlyName = this.name;
        if(userFriendlyName.contains("-")){
            // Limit -1 keeps trailing empty pieces, so "Safety-" yields an empty caption instead
            // of an out-of-bounds index. For "A-B-C" only "B" is returned.
            userFriendlyCaption = userFriendlyName.split("-", -1)[1];
        }

        return userFriendlyCaption;
    }

    public String getTrainingExpiryDateText() {
        // Day and month carry no leading zeros, and the date is rendered in the device's default
        // time zone.
        String text = new SimpleDateFormat("d/M/yyyy", Locale.getDefault()).format(this.trainingExpiryDate);
        return text;
    }
    public int getDaysRemaining() {
        int days = 0;
        long now = System.currentTimeMillis();
        long remaining = this.trainingExpiryDate - now;
        // milliseconds in one day
        days = Math.round(remaining / 8.64E07F);

        return days;
    }

    public boolean isSubsExpired() {
        // The test is strictly greater, so at the exact expiry instant the group is not yet
        // expired.
        if(System.currentTimeMillis() > this.trainingExpiryDate){
            return true;
        }else {
            return false;
        }
    }

    public long getLastSyncedDate() {
        return lastSyncedDate;
    }

    public void setLastSyncedDate(long lastSyncedDate) {
        this.lastSyncedDate = lastSyncedDate;
    }
}
