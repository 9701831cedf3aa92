package com.pelnomex.messagingapp.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.fragments.group.JoinGroupDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.GroupMemberListFragment;
import com.pelnomex.messagingapp.services.FbaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, join by code, group home, chat list, push notifications and sign-out (jobs G1-G4, S8, S9), each from the
 * launcher with a stored log-in against the backend stand-in.
 */
public class HomeTest extends AppTest {

    /** G1: the learner's team and the cards of its groups. */
    @Test
    public void homeListsTeamsAndGroups() {
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        String text = visibleText(home);
        assertTrue(text, text.contains("Pelnomex Academy"));
        assertTrue(text, text.contains("Physics Basics") && text.contains("Broadcast course"));
        assertTrue(text, text.contains("Chemistry Class") && text.contains("Classroom"));
        assertFalse(text, text.contains("Limited Team") || text.contains("Biology Open"));

        // The team tapped twice at once: the second tap comes before the refreshed list is laid out.
        View team = ((RecyclerView) home.findViewById(R.id.rv_teams)).getChildAt(0);
        team.performClick();
        team.performClick();
        waitForText(home, "Physics Basics", "Chemistry Class");
    }

    /** G1: a group named with a trailing "-" lists without a caption; a group whose subscription is missing is left out. */
    @Test
    public void homeListsGroupsOfPartialData() throws Exception {
        BackendServer.store("groups").getJSONObject("gr1").getJSONObject("meta").put("name", "Physics Basics-");
        BackendServer.store("subscriptions").remove("sb2");
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        assertEquals("", ((TextView) card(home, "Physics Basics").findViewById(R.id.tv_grp_caption)).getText().toString());
        assertFalse(visibleText(home).contains("Chemistry Class"));
    }

    /** G2: a wrong and an already-joined code show their messages; a good code joins and opens the group. */
    @Test
    public void joinGroupByCode() {
        final HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        shadowOf(home).clickMenuItem(R.id.action_join_group);
        final View dialog = waitForDialog(home, JoinGroupDialogFragment.class).getView();
        // The dialog is found by the tag it was shown with.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(JoinGroupDialogFragment.class.getSimpleName())
                instanceof JoinGroupDialogFragment);
        assertEquals(home.getString(R.string.join_group_error_invalid_code), submitCode(dialog, "ZZZ999"));
        assertEquals(home.getString(R.string.join_group_error_already_added), submitCode(dialog, "CHEM22"));
        assertEquals(home.getString(R.string.join_group_success), submitCode(dialog, "BIO333"));

        dialog.findViewById(R.id.btn_submit).performClick();
        GroupHomeActivity groupHome = next(home, GroupHomeActivity.class);
        assertEquals("gr3", groupHome.groupModel().getId());
    }

    /** G2: the dialog is closed while a good code is being joined; the late reply leaves home as it is. */
    @Test
    public void joinClosedBeforeReply() {
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        shadowOf(home).clickMenuItem(R.id.action_join_group);
        View dialog = waitForDialog(home, JoinGroupDialogFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.et_code)).setText("BIO333");
        dialog.findViewById(R.id.btn_submit).performClick();
        dialog.findViewById(R.id.btn_close).performClick();
        // The dialog is gone before the reply is handled.
        home.getSupportFragmentManager().executePendingTransactions();
        final TextView status = dialog.findViewById(R.id.tv_status_msg);
        waitFor("join reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().length() > 0;
            }
        });
        assertEquals(home.getString(R.string.join_group_success), status.getText().toString());
        assertFalse(home.isFinishing());
    }

    /** G3: group home shows the resources and chat tabs, with the group's unread count on the chat tab. */
    @Test
    public void groupHomeTabsAndBadge() {
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        final GroupHomeActivity groupHome = openGroup(home, "Chemistry Class");
        final TabLayout tabs = groupHome.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().startsWith("Resources ("));
        assertEquals("Chat", tabs.getTabAt(1).getText().toString());
        // Unseen: the seeded group chat message and the direct message from the admin.
        final TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.tv_unseen_msg);
        waitFor("badge 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2");
            }
        });
        // Another member writes in the group chat: the badge follows.
        pushMessage("org60/chatMessages/gr2/ch_gr2", "gr2", "usr3", "hi all");
        waitFor("badge 3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getText().toString().equals("3");
            }
        });
    }

    /** G4: the group chat and the inbox open their chats; an admin's expert-help inbox opens the member's question. */
    @Test
    public void chatListAndInboxesOpenTheirChats() {
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        GroupHomeActivity groupHome = openGroup(home, "Chemistry Class");
        View inboxRow = chatRow(groupHome, "Adam Admin");
        inboxRow.performClick();
        Intent chat = shadowOf(groupHome).getNextStartedActivity();
        assertEquals("ch_usr1_usr2", chat.getStringExtra("PARAM_CHAT_ID"));
        assertEquals("usr2", chat.getStringExtra("PARAM_CHAT_TO_USER_ID"));
        // the inbox made again on its kept fragment (view destroyed, not detached) lists each chat once
        RecyclerView.Adapter<?> rows = ((RecyclerView) groupHome.findViewById(R.id.rv_members)).getAdapter();
        int count = rows.getItemCount();
        Fragment inbox = waitForDialog(groupHome, GroupMemberListFragment.class);
        inbox.getParentFragmentManager().beginTransaction().detach(inbox).commitNow();
        inbox.getParentFragmentManager().beginTransaction().attach(inbox).commitNow();
        advance(500);
        assertEquals(count, ((RecyclerView) inbox.getView().findViewById(R.id.rv_members)).getAdapter().getItemCount());
        groupHome.findViewById(R.id.ll_group_chat).performClick();
        ChatActivity groupChat = next(groupHome, ChatActivity.class);
        assertEquals("ch_gr2", groupChat.getIntent().getStringExtra("PARAM_CHAT_ID"));
        assertTrue(visibleText(groupChat).contains("Group chat"));

        // The learner asks a question in the broadcast group; the admin finds it in the expert-help inbox.
        groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        showChatTab(groupHome);
        groupHome.findViewById(R.id.ll_ask_question).performClick();
        chat = shadowOf(groupHome).getNextStartedActivity();
        assertEquals("ex_usr1", chat.getStringExtra("PARAM_CHAT_ID"));
        pushMessage("org60/chatMessages/gr1/ex_usr1", "expertHelp", "usr1", "What is a vector?");

        groupHome = openGroup(startHome("usr2", "admin@example.com", "secret2"), "Physics Basics");
        chatRow(groupHome, "Lea Learner").performClick();
        chat = shadowOf(groupHome).getNextStartedActivity();
        assertEquals("ex_usr1", chat.getStringExtra("PARAM_CHAT_ID"));
        assertEquals("expertHelp", chat.getStringExtra("PARAM_CHAT_TO_USER_ID"));
    }

    /** S8: each push type posts a notification whose tap opens home, group home or the chat. */
    @Test
    public void pushNotificationsOpenTheirScreens() {
        startHome("usr1", "learner@example.com", "secret1");
        FbaseMessagingService service = Robolectric.setupService(FbaseMessagingService.class);

        HomeActivity home = launch(HomeActivity.class, tapNotification(service, "OPEN_HOME", "branchId", "tm1"));
        waitForText(home, "Chemistry Class");

        GroupHomeActivity groupHome = launch(GroupHomeActivity.class, tapNotification(service, "OPEN_GROUP_HOME", "groupId", "gr2"));
        waitForText(groupHome, "Chemistry Class-Classroom");

        Intent chatIntent = tapNotification(service, "OPEN_CHAT", "groupId", "gr2", "chatId", "ch_gr2");
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        ChatActivity chat = launch(ChatActivity.class, chatIntent);
        waitForText(chat, "Group chat");
        assertEquals("gr2", chat.groupModel().getId());
    }

    /**
     * S8: a chat notification for a group whose load keeps failing, or for a group the backend no longer lists,
     * closes with the load error.
     */
    @Test
    public void chatNotificationForFailingGroup() throws Exception {
        startHome("usr1", "learner@example.com", "secret1");
        // A group record the backend cannot serve: each load of it fails.
        BackendServer.store("groups").put("gr9", new JSONObject());
        FbaseMessagingService service = Robolectric.setupService(FbaseMessagingService.class);
        for (String groupId : new String[]{"gr9", "gr_gone"}) {
            final ChatActivity chat = launch(ChatActivity.class, tapNotification(service, "OPEN_CHAT", "groupId", groupId, "chatId", "ch_" + groupId));
            waitFor("the chat of " + groupId + " to close", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return chat.isFinishing();
                }
            });
            assertEquals(chat.getString(R.string.load_data_error), ShadowToast.getTextOfLatestToast());
        }
    }

    /** S9: sign-out returns to log-in and the backend records it. */
    @Test
    public void signOutReturnsToLogin() throws Exception {
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        next(home, LoginActivity.class);
        assertTrue(BackendServer.store("signouts").has("usr1"));
        assertFalse(prefs().getBoolean("isLoggedIn", true));
    }

    // ********* HELPERS ********** //

    private static void showChatTab(GroupHomeActivity groupHome) {
        ((ViewPager) groupHome.findViewById(R.id.view_pager)).setCurrentItem(1);
        advance(100);
    }

    /** The chat tab's row showing the given text, once listed. */
    private static View chatRow(GroupHomeActivity groupHome, final String text) {
        showChatTab(groupHome);
        final RecyclerView members = groupHome.findViewById(R.id.rv_members);
        final View[] row = new View[1];
        waitFor("chat row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < members.getChildCount(); i++) {
                    if (visibleText(members.getChildAt(i)).contains(text)) row[0] = members.getChildAt(i);
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Types the code, submits it and returns the status message shown. */
    private static String submitCode(View dialog, String code) {
        final TextView status = dialog.findViewById(R.id.tv_status_msg);
        status.setText("");
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor("status of " + code, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().length() > 0;
            }
        });
        return status.getText().toString();
    }

    /** Sends a push data message of the type to the app and returns the intent its notification's tap opens. */
    private static Intent tapNotification(FbaseMessagingService service, String type, String... keyValues) {
        final String title = "title " + type;
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("title", title).addData("text", "text " + type);
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(builder.build());
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] posted = new Notification[1];
        waitFor("notification " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) posted[0] = notification;
                }
                return posted[0] != null;
            }
        });
        // Android 12+ refuses a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE from an app that targets 31 or more.
        int flags = shadowOf(posted[0].contentIntent).getFlags();
        assertTrue("flags " + flags, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 31
                || (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        return shadowOf(posted[0].contentIntent).getSavedIntent();
    }
}
