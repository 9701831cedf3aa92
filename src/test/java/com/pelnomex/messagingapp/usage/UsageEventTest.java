/*
 * Opens the group chat as the stored admin and follows one path through it: the page-ready event,
 * a sent message, then the trend view on an earlier message, its Remaining tab and a follow-up
 * message. After each step the test polls the backend's event list for a match on title, category,
 * user and one data field, so an event that arrives later still counts.
 */
package com.pelnomex.messagingapp.usage;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.FollowUpDialogFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * U1: the admin opens the broadcast group's chat from a chat notification; the screen's page event, the send click
 * and the follow-up to the member who has not read the shared file each reach the backend stand-in with their
 * title, category and data.
 */
public class UsageEventTest extends AppTest {

    @Test
    public void screenClickAndFollowUpReachTheBackend() throws Exception {
        storeLogin("usr2", "admin@example.com", "secret2");
        ChatActivity chat = launch(ChatActivity.class,
                new Intent().putExtra("chatId", "ch_gr1").putExtra("groupId", "gr1").putExtra("unreadCount", 1));
        // The page event carries the chat id in its data.
        waitForEvent("ChatActivityready", "pageReady", "chatId", "ch_gr1");

        // Waiting for the earlier message ensures the list is loaded before the send and before
        // its row is searched.
        waitForText(chat, "Please read chapter 1");
        ((EditText) chat.findViewById(R.id.et_message)).setText("Class at 9 tomorrow");
        chat.findViewById(R.id.ibtn_send).performClick();
        waitForEvent("clickedOnSendMessage", "clicked", "groupId", "gr1");

        // findContaining gives a view inside the list with this text; its parents are climbed
        // until one holds the trend icon, which marks the whole message row.
        View row = findContaining(chat.findViewById(R.id.rv_chat_msgs), "Please read chapter 1");
        while (row.findViewById(R.id.iv_trend) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.iv_trend).performClick();
        final Fragment trends = waitForDialog(chat, AnalyticsInfoFragment.class);
        // the "Remaining" tab lists the members who have not opened the file, with the follow-up button
        waitForText(trends.getView(), "Remaining");
        ((View) findContaining(trends.getView(), "Remaining").getParent()).performClick();
        // The tab is switched by clicking the label's parent, and Follow up appears only once the
        // Remaining list is on screen.
        waitForText(trends.getView(), "Follow up");
        findContaining(trends.getView(), "Follow up").performClick();
        Fragment followUp = waitForDialog(chat, FollowUpDialogFragment.class);
        ((EditText) followUp.getView().findViewById(R.id.et_message)).setText("Please read it today");
        followUp.getView().findViewById(R.id.btn_send).performClick();
        // The follow-up event carries the typed message in its data.
        waitForEvent("followUp", "communication", "message", "Please read it today");
    }

    private static void waitForEvent(final String title, final String category, final String key, final String value) {
        waitUntil("event " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every event is scanned, so other events logged before or after do not matter;
                // uid is fixed to usr2, the admin stored at the start.
                for (JSONObject event : BackendServer.events()) {
                    if (title.equals(event.getString("title")) && category.equals(event.getString("category"))
                            && "usr2".equals(event.getString("uid")) && value.equals(event.getJSONObject("data").optString(key))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
