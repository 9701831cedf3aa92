/*
 * Turns a home push broadcast into a notification that opens HomeActivity, forwarding the pushed
 * branch id when one is present.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class HomeFcmReceiver extends BroadcastReceiver {


    public HomeFcmReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent fcmIntent) {

        Intent homeIntent = new Intent(context, HomeActivity.class);

        String title = fcmIntent.getStringExtra("title");
        String text = fcmIntent.getStringExtra("text");
        String branchId = fcmIntent.getStringExtra("branchId");

        if (branchId != null) {
            homeIntent.putExtra("branchId", branchId);
        }

        // A time-based action makes each intent differ under Intent.filterEquals, so request code
        // 1001 yields a fresh PendingIntent each time.
        homeIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1001, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted with notification id 1001 and no tag.
        PelnomexUtils.postNotification(context, 1001, title, text, null, pendingIntent);
    }


}
