/*
 * Turns a chat push broadcast into a notification. It counts the new message for its group and
 * chat, picks the notification text from that count, and builds a ChatActivity intent that carries
 * the ids and the count.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.providers.UnreadCountProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class ChatFcmReceiver extends BroadcastReceiver {


    private UnreadCountProvider unreadCountProvider;

    @Override
    public void onReceive(Context context, Intent fcmIntent) {

        Intent chatIntent = new Intent(context, ChatActivity.class);

        String title = fcmIntent.getStringExtra("title");
        String text = fcmIntent.getStringExtra("text");
        String chatId = fcmIntent.getStringExtra("chatId");
        String groupId = fcmIntent.getStringExtra("groupId");


        unreadCountProvider = new UnreadCountProvider(context);
        // newMessage must run before unreadCount so that the count already includes this message.
        unreadCountProvider.newMessage(groupId, chatId);
        int unreadCount = unreadCountProvider.unreadCount(groupId, chatId);

        String msgText;

        // With 3 unread the text becomes "3 unread messages"; with exactly 1 the pushed text is
        // shown as is.
        if(unreadCount > 1){
            msgText = unreadCount + " unread messages";
        }else{
            msgText = text;
        }


        chatIntent.putExtra("chatId", chatId);
        chatIntent.putExtra("groupId", groupId);
        chatIntent.putExtra("unreadCount", unreadCount);
        // A time-based action makes each intent differ under Intent.filterEquals, so every
        // notification gets its own PendingIntent and extras under request code 1000 instead of
        // sharing an earlier one.
        chatIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PelnomexUtils.postNotification(context, 1000,
                title,
                msgText,
                PelnomexUtils.generateNotifTag(groupId, chatId), pendingIntent);
    }

}
