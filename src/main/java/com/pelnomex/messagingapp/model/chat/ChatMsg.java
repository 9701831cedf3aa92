/*
 * Holds one chat message: sender, recipient, text, timestamp, seen counters, thread root ids, an
 * optional visibility list and optional ChatData attachments. The reported type depends on whether
 * attachments exist. isFromMe and isVisibleToMe compare against the current user id from
 * PelnomexApp.userModel().
 */
package com.pelnomex.messagingapp.model.chat;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants.FBASE_CHAT_TYPE;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

public class ChatMsg {
    private FBASE_CHAT_TYPE type;

    private String to;
    private String by;
    private String content;
    private long timestamp;
    private int messageStatus = 0;
    private String rootChatId;
    private String rootMessageId;
    private int noOfSeen = 0;
    private ArrayList<String> visibleTo;
    private ArrayList<ChatData> data;

    public ChatMsg() {
    }

    public ChatMsg(FBASE_CHAT_TYPE type, String to, String by, String content) {
        this.type = type;
        this.to = to;
        this.by = by;
        this.content = content;
        // Only this constructor stamps the time; the no-arg one leaves timestamp at 0.
        this.timestamp = PelnomexUtils.currentTimeStamp();
    }

    public String getContent() {
        // content must be non-null here, unlike in hasContent, which checks for null.
        return content.trim();
    }

    public boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    public String getBy() {
        return by;
    }

    public String getTo() {
        return to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public FBASE_CHAT_TYPE getType() {
        // Any stored type with a null or empty data list is reported as chat.
        return hasData() ? type : FBASE_CHAT_TYPE.chat;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public ArrayList<ChatData> getData() {
        return data;
    }

    public String getRootChatId() {
        return rootChatId;
    }

    public String getRootMessageId() {
        return rootMessageId;
    }

    public ArrayList<String> getVisibleTo() {
        return visibleTo;
    }

    @Exclude
    public int getNoOfSeen() {
        return noOfSeen;
    }

    @Exclude
    public void setNoOfSeen(int noOfSeen) {
        this.noOfSeen = noOfSeen;
    }

    @Exclude
    public boolean hasData() {
        return data != null && !data.isEmpty();
    }

    @Exclude
    public String getMsgTime() {
        return PelnomexUtils.getRelativeTimeString(timestamp);
    }

    @Exclude
    public ChatData firstData() {
        return data != null && !data.isEmpty() ? data.get(0) : null;
    }

    @Exclude
    public void insertChatData(ChatData chatData) {
        if (data == null)
            data = new ArrayList<>();

        data.add(chatData);
    }

    @Exclude
    public boolean isFromMe() {
        // by must be non-null, and the comparison is exact and case-sensitive.
        return by.equals(PelnomexApp.userModel().getId());
    }

    @Exclude
    public boolean isVisibleToMe() {
        // A null visibleTo means everyone sees the message; otherwise the current user's id must
        // be in the list.
        return visibleTo == null || visibleTo.contains(PelnomexApp.userModel().getId());
    }

}
