/*
 * Receives Firebase Cloud Messaging pushes and relays them as local broadcasts. New tokens are
 * saved to the default shared preferences. Each data message that has a type and arrives while the
 * user is logged in is mapped to an action string and sent in-process with its data as extras.
 * Messages without a type, or arriving while logged out, are dropped.
 */
package com.pelnomex.messagingapp.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FbaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = FbaseMessagingService.class.getSimpleName();

    public FbaseMessagingService() {
    }

    /**
     * Keeps the push token where LoginActivity reads it when it registers the device.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PARAM_FCM_TOKEN", token).apply();
    }

    /*
    FCM handler
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(FbaseMessagingService.this);
        // isLoggedIn defaults to false, so pushes are ignored until the flag is set.
        boolean isLoggedIn = sharedPreference.getBoolean("isLoggedIn", false);

        String type = message.getData().get("type");
        // The type must match an enum constant name exactly, for example "OPEN_CHAT"; any other
        // non-null string makes valueOf throw IllegalArgumentException.
        if (type != null && isLoggedIn) {
            /*
             * We are sending the intent to the corresponding receiver
             * so that title and text can be rendered by the receiver
             */
            MSG_TYPE msg_type = MSG_TYPE.valueOf(type);
            Intent intent = new Intent();

            switch (msg_type) {
                case OPEN_HOME:
                    intent.setAction("com.ebook.messagingapp.OPEN_HOME");
                    break;

                case OPEN_GROUP_HOME:
                    intent.setAction("com.ebook.messagingapp.OPEN_GROUP_HOME");
                    break;

                case OPEN_CHAT:
                    intent.setAction("com.ebook.messagingapp.OPEN_CHAT");
                    break;

                default:
                    break;

            }

            // The whole data map goes into the extras through fcmDataToBundle, and the receivers
            // read title, text and the ids from those extras.
            intent.putExtras(PelnomexUtils.fcmDataToBundle(message.getData()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    private enum MSG_TYPE {
        OPEN_HOME,
        OPEN_GROUP_HOME,
        OPEN_CHAT
    }
}
