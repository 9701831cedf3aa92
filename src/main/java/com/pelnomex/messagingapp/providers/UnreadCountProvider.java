package com.pelnomex.messagingapp.providers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the chat messages pushed to this device per chat since the chat was last opened. The
 * counts are kept in their own preferences file under the key "{groupId}_{chatId}".
 */
public class UnreadCountProvider {
    private static final String PREF_NAME = "unread_counts";

    private SharedPreferences mPreferences;

    public UnreadCountProvider(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void newMessage(String groupId, String chatId) {
        mPreferences.edit().putInt(key(groupId, chatId), unreadCount(groupId, chatId) + 1).apply();
    }

    public int unreadCount(String groupId, String chatId) {
        return mPreferences.getInt(key(groupId, chatId), 0);
    }

    public void resetCount(String groupId, String chatId) {
        mPreferences.edit().remove(key(groupId, chatId)).apply();
    }

    private String key(String groupId, String chatId) {
        return groupId + "_" + chatId;
    }
}
