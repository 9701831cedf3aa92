package com.pelnomex.messagingapp.model.chat;

import java.util.ArrayList;

/**
 * Ids of the group members who have and have not seen one chat message, as the message info
 * request returns them.
 */
public class ChatMsgUsersInfo {
    private ArrayList<String> seenUsers = new ArrayList<>();
    private ArrayList<String> unseenUsers = new ArrayList<>();

    public ArrayList<String> getSeenUsers() {
        return seenUsers;
    }

    public ArrayList<String> getUnseenUsers() {
        return unseenUsers;
    }
}
