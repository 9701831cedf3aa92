package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Trend stats for a group item; Gson fills the fields from JSON keys that match the field names
 * exactly.
 */
public class LuTrendModel {

    private ArrayList<String> seen_by;
    private int admin_timespent;
    private int admin_unique_views;
    private int admin_views;
    private int member_unique_views;
    private int member_views;
    private long member_timespent;
    private long total_timespent;

    /**
     * Method To create the model from JSON Object
     *
     * @param json Json object
     * @return the parsed model
     */
    @Exclude
    public static LuTrendModel fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    /**
     * Returns the LuTrendModel Model from Json String
     * <p>
     * Method To Create the model from json string
     *
     * @param json The json string
     */
    @Exclude
    public static LuTrendModel fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, LuTrendModel.class);
    }

    public int getAdmin_timespent() {
        return admin_timespent;
    }

    public int getAdmin_unique_views() {
        return admin_unique_views;
    }

    public int getAdmin_views() {
        return admin_views;
    }

    public int getMember_unique_views() {
        return member_unique_views;
    }

    public int getMember_views() {
        return member_views;
    }

    public long getMember_timespent() {
        return member_timespent;
    }

    public long getTotal_timespent() {
        return total_timespent;
    }

    public ArrayList<String> getSeen_by() {

        // Created on first read so callers never get null, and items added to the returned list
        // are kept on this model.
        if (seen_by == null) seen_by = new ArrayList<>();

        return seen_by;
    }

    /**
     * Method To get the json string of the current model
     */
    @Exclude
    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    @Exclude
    public String getAvgTimeSpent(){
        // Guards the division by zero; no views or no time gives "0". Integer division drops the
        // remainder, e.g. 1000 / 3 = 333.
        if (member_views != 0 && member_timespent != 0){
            long avg = member_timespent/member_views;
            return PelnomexUtils.getTimeString(avg);
        }
        return "0";
    }
}
