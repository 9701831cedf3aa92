/*
 * Groups one phone contact's name with its PrimaryLoginId entries and derives list-row details
 * from them: the initial, subtitle, colour and search matching. Added and selected states live on
 * each login id. The contact reports how many ids are not yet added, whether every id is added and
 * whether any is selected, and setSelected updates ids by value.
 */
package com.pelnomex.messagingapp.model.utils;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;

public class PhoneContact {
    private String name;
    private ArrayList<PrimaryLoginId> loginIds = new ArrayList<>();

    public PhoneContact(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public String getThumbChar() {
        // Requires a non-empty name, because substring throws on an empty one.
        return this.name.substring(0, 1);
    }

    public String getSubName() {
        if(loginIds.size() > 1){
            return "Multiple numbers";
        }
        // With exactly one id this shows that id. An empty list makes get(0) throw, so at least
        // one id must be added first, which defaultLoginId also needs.
        return loginIds.get(0).getLoginId();
    }

    public ArrayList<PrimaryLoginId> getLoginIds() {
        return this.loginIds;
    }

    public void addLoginId(PrimaryLoginId loginId) {
        // Duplicates are filtered by contains, which relies on PrimaryLoginId's equals.
        if(!this.loginIds.contains(loginId))
            this.loginIds.add(loginId);
    }

    public boolean haveManyIds() {
        return loginIds.size() > 1;
    }

    public PrimaryLoginId defaultLoginId() {

        return loginIds.get(0);
    }

    public int notAddedCount() {
        int notAddedCount = 0;
        for(PrimaryLoginId loginId:loginIds){
            if(!loginId.isAlreadyAdded())
                notAddedCount++;
        }

        return notAddedCount;
    }

    public void setSelected(String loginId, boolean selected){

        for(PrimaryLoginId pId: loginIds){
            // The match is case-insensitive, and every matching entry is updated, not just the
            // first.
            if(pId.getLoginId().equalsIgnoreCase(loginId)){
                pId.setSelected(selected);
            }
        }
    }

    public boolean isAlreadyAdded(){

        // Starts true, so a contact with no ids counts as already added.
        boolean alreadyFriends = true;
        for(PrimaryLoginId pId:loginIds){
            if(!pId.isAlreadyAdded()){
                alreadyFriends = false;
                break;
            }
        }

        return alreadyFriends;
    }

    public boolean isSelected(){
        boolean selected = false;
        for(PrimaryLoginId pId: loginIds){
            if(pId.isSelected()){
                selected = true;
                break;
            }
        }

        return selected;
    }

    public int getColor() {
        int[] rainbow = new int[] {
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.dark_blue),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.dark_gray),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.colorPrimaryDark),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.black_gray),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.error_red),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.info_orange),


        };


        // The name's hash picks the slot, so the same name always gets the same colour.
        int i = Math.abs(name.hashCode()) % 6;
        return rainbow[i];
    }

    public boolean matches(String searchString) {
        boolean result = false;
        // When email is the primary contact, or the query is all digits, matching runs on the
        // login ids and stops at the first hit. Otherwise it is a case-insensitive substring test
        // on the name.
        if(PelnomexApp.appConfig().isPrimaryContactEmail() || TextUtils.isDigitsOnly(searchString)){
            for(PrimaryLoginId pId:loginIds){
                result = pId.matches(searchString);
                if(result)
                    break;
            }
        }else {
            result = this.name.toLowerCase().contains(searchString.toLowerCase());
        }

        return result;
    }
}
