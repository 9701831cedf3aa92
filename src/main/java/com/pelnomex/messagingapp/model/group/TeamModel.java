package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.offline.OfflineTeam;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A team with member, admin, library and child-group ids, plus its meta, parsed from JSON.
 */
public class TeamModel {

    private String[] users;
    private String[] admins;
    private String[] library;
    private String[] children;
    private TeamMeta meta;

    /**
     * Method To create the model from JSON Object
     *
     * @param json Json object
     * @return the parsed model
     */
    public static TeamModel fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    /**
     * Returns the TeamModel Model from Json String
     * <p>
     * Method To Create the model from json string
     *
     * @param json The json string
     */
    public static TeamModel fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, TeamModel.class);
    }

    public String getId() {
        // Needs meta to be present in the parsed JSON.
        return meta.getId();
    }

    public String[] getUsers() {
        return users;
    }

    public String[] getAdmins() {
        return admins;
    }

    public String[] getLibrary() {
        return library;
    }

    public String[] getChildren() {
        return children;
    }

    public TeamMeta getMeta() {
        return meta;
    }

    public boolean isUserAdmin() {
        // A team parsed without an admins array has no admins.
        if (admins == null)
            return false;
        // Compares the signed-in user's id with each admin id by String.equals.
        List<String> adminsList = Arrays.asList(admins);
        String id = PelnomexApp.userModel().getId();
        return adminsList.contains(id);
    }

    public int getGroupCount(){
        int count = 0;

        // A missing array counts as zero, and so do the member and resource counts below.
        if (children != null)
            count = children.length;

        return count;
    }

    public int getMemberCount(){
        int count = 0;
        if (users != null)
            count = users.length;
        return count;
    }

    public int getResourceCount(){
        int count = 0;
        if (library != null)
            count = library.length;
        return count;
    }

    public OfflineTeam offlineTeam(){
        // Builds the offline form from only the meta id and name.
        return new OfflineTeam(meta.getId(), meta.getName());
    }
}
