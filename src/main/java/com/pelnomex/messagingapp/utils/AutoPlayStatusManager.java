/*
 * Stores an auto-play flag for each uuid in the default shared preferences, under the key prefix
 * followed by the uuid.
 */
package com.pelnomex.messagingapp.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class AutoPlayStatusManager {

    private static final String PREF_AUTO_PLAY_ENABLED_ =  "PREF_AUTO_PLAY_ENABLED_";

    public static void updateStatus(Context caller, String uuid, boolean doEnable){
        PreferenceManager.getDefaultSharedPreferences(caller).edit().putBoolean(PREF_AUTO_PLAY_ENABLED_+uuid, doEnable).apply();
    }

    public static  boolean getStatus(Context caller, String uuid){
        // Defaults to true, so auto-play is on for any uuid that was never set or was cleared with
        // clearStatus.
        return  PreferenceManager.getDefaultSharedPreferences(caller).getBoolean(PREF_AUTO_PLAY_ENABLED_+uuid, true);
    }

    public static void clearStatus(Context caller, String uuid){
        PreferenceManager.getDefaultSharedPreferences(caller).edit().remove(PREF_AUTO_PLAY_ENABLED_+uuid).apply();
    }
}
