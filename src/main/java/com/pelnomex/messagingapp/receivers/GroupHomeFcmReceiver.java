/*
 * Turns a group push broadcast into a notification that opens GroupHomeActivity, passing the
 * pushed group id when one is present.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class GroupHomeFcmReceiver extends BroadcastReceiver {


    public GroupHomeFcmReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent fcmIntent) {

        Intent groupHomeIntent = new Intent(context, GroupHomeActivity.class);

        String title = fcmIntent.getStringExtra("title");
        String text = fcmIntent.getStringExtra("text");
        String groupId = fcmIntent.getStringExtra("groupId");

        // Without a groupId extra the activity is opened with no group id.
        if (groupId != null) {
            groupHomeIntent.putExtra("groupId", groupId);
        }


        // The time-based action keeps each PendingIntent under request code 1002 distinct from
        // earlier ones.
        groupHomeIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, groupHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A null tag is passed here, unlike for chat notifications.
        PelnomexUtils.postNotification(context, 1002, title, text, null, pendingIntent);
    }


}
