/*
 * Robolectric tests that drive the chat screens against a local backend (BackendServer) and the
 * Firebase Realtime Database, under the ORG path prefix. Each test logs a user in through the
 * shared helpers, opens a group's home with openGroup, and then goes either to the group chat with
 * openGroupChat or to a resources row with resourceRow. It acts by clicking views and checks
 * visible text, database values read with value(), and the backend's stores and events. Attachment
 * steps follow a fixed order: pickerSheet opens the picker, btn_upload starts a chooser, and
 * pickFile answers that started request. ShadowMediaPlayer listeners and media info are
 * Robolectric's global state, set inside the tests that need them.
 */
package com.pelnomex.messagingapp.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AudioRecorderActivity;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.activities.ChatContentActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioRecordDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.FollowUpDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ShareDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat jobs C1-C7, each from the launcher with a stored log-in: home, the group card, the group
 * home's chat tab or resources, then the chat screen. The screen is tall, so a chat's rows all show.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ChatTest extends AppTest {
    /**
     * Prefix for every database path used here, so paths read as ORG + "chatMessages/gr2/ch_gr2"
     * or ORG + "info/usr1/...".
     */
    private static final String ORG = "org60/";

    @Test
    public void c1_readLiveAndSendText() throws Exception {
        // The learner usr1 opens Chemistry Class (gr2), whose chat node is
        // chatMessages/gr2/ch_gr2.
        GroupHomeActivity group = openGroup("usr1", "learner@example.com", "secret1", "Chemistry Class");
        ChatActivity chat = openGroupChat(group);
        waitForText(chat, "Welcome to the class");
        // The admin's name shows beside the welcome message, so the sender's name is resolved as
        // well as the text.
        assertTrue(visibleText(chat).contains("Adam Admin"));
        // the admin's delivered message gets this reader's receipt
        waitForValue(ORG + "info/usr1/-A0000000000000002/rp/seenTimestamp");

        // the other member writes; it shows live
        pushMessage(ORG + "chatMessages/gr2/ch_gr2", "gr2", "usr3", "Anyone done the homework?");
        // pushMessage writes straight to the database while the screen is open, so the text only
        // appears if the chat listens for live changes.
        waitForText(chat, "Anyone done the homework?");

        EditText etMessage = chat.findViewById(R.id.et_message);
        // A message of only spaces is a blank message and must not be stored.
        etMessage.setText("   ");
        chat.findViewById(R.id.ibtn_send).performClick();
        advance(500);
        // The node held 1 message, then 2 after the push; it still holds 2 after the blank send,
        // and 3 after the real one below.
        assertEquals(2, ((Map<?, ?>) value(ORG + "chatMessages/gr2/ch_gr2")).size());
        etMessage.setText("Yes, all done");
        chat.findViewById(R.id.ibtn_send).performClick();
        waitForText(chat, "Yes, all done");
        assertEquals(3, ((Map<?, ?>) value(ORG + "chatMessages/gr2/ch_gr2")).size());

        // the direct chat from the inbox
        chat.finish();
        // After the chat closes, the group home's rv_members list serves as the inbox; its rows
        // fill in later, so the test waits for the admin's row.
        final RecyclerView inbox = group.findViewById(R.id.rv_members);
        waitUntil("inbox row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findContaining(inbox, "Adam Admin") != null;
            }
        });
        clickable(findContaining(inbox, "Adam Admin")).performClick();
        // The click on the admin's row starts a second ChatActivity, the direct chat, which next()
        // returns.
        ChatActivity direct = next(group, ChatActivity.class);
        waitForText(direct, "Hello Lea, any questions?");
        // A read receipt for a different message id shows the direct chat's message was marked
        // seen too.
        waitForValue(ORG + "info/usr1/-A0000000000000003/rp/seenTimestamp");
    }

    @Test
    public void c2_attachFilesAndYoutubeLink() throws Exception {
        ChatActivity chat = openGroupChat(openGroup("usr1", "learner@example.com", "secret1", "Chemistry Class"));
        waitForText(chat, "Welcome to the class");

        // a file over 8 MB is refused
        Dialog picker = pickerSheet(chat, R.id.ll_attachment_doc);
        picker.findViewById(R.id.btn_upload).performClick();
        // 9 * 1024 * 1024 = 9,437,184 bytes, above 8 * 1024 * 1024 = 8,388,608, so the picker must
        // show tv_error and keep Send disabled.
        pickFile(chat, file("big.pdf", 9 * 1024 * 1024));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_error).getVisibility());
        assertFalse(picker.findViewById(R.id.btn_send).isEnabled());
        // then a document
        picker.findViewById(R.id.btn_upload).performClick();
        // A second pick on the same picker; tap() then asserts Send is enabled, so a valid file
        // must clear the earlier refusal.
        pickFile(chat, file("notes.pdf", 2000));
        ((EditText) picker.findViewById(R.id.et_message)).setText("Notes for today");
        tap(picker.findViewById(R.id.btn_send));

        // an image, through the gallery of the source chooser
        picker = pickerSheet(chat, R.id.ll_attachment_image);
        picker.findViewById(R.id.btn_upload).performClick();
        // Item 0 of the source chooser, the latest alert dialog, is taken; it starts the pick that
        // pickFile answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickFile(chat, file("board.png", 3000));
        tap(picker.findViewById(R.id.btn_send));

        // an audio file, picked after the storage permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Audio is picked through a second dialog whose ll_pick_audio row starts the file request.
        picker = pickerSheet(chat, R.id.ll_attachment_audio);
        picker.findViewById(R.id.btn_upload).performClick();
        // ShadowDialog.getLatestDialog() here is the audio source dialog, not the picker sheet
        // kept in picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pick_audio).performClick();
        pickFile(chat, file("lecture.m4a", 4000));
        tap(picker.findViewById(R.id.btn_send));

        // a YouTube link: an invalid one is refused
        picker = pickerSheet(chat, R.id.ll_attachment_video);
        EditText etLink = picker.findViewById(R.id.et_yt_url);
        etLink.setText("https://example.com/not-a-video");
        tap(picker.findViewById(R.id.btn_send));
        // The error text must equal the invalid_youtube_url string exactly; the picker stays open
        // for the corrected link.
        assertEquals(chat.getString(R.string.invalid_youtube_url), ((TextView) picker.findViewById(R.id.tv_error)).getText().toString());
        etLink.setText("https://www.youtube.com/watch?v=M7lc1UVf-VE");
        tap(picker.findViewById(R.id.btn_send));

        // Three uploads are expected (document, image and audio); the YouTube link is sent as a
        // link and adds no entry to the uploads store.
        final JSONObject uploads = BackendServer.store("uploads");
        waitUntil("three uploads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploads.length() == 3;
            }
        });
        final RecyclerView list = chat.findViewById(R.id.rv_chat_msgs);
        waitUntil("all attachments shown as uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five items means the one message already in this chat (c1 counts 2 after one
                // push) plus the four sends; no row may still show the uploading text.
                return list.getAdapter().getItemCount() == 5 && !visibleText(list).contains(RuntimeEnvironment.getApplication().getString(R.string.uploading));
            }
        });
        String shown = visibleText(list);
        // The document caption "Notes for today" must show alongside the file names and the link.
        for (String name : new String[]{"notes.pdf", "board.png", "lecture.m4a", "https://www.youtube.com/watch?v=M7lc1UVf-VE", "Notes for today"})
            assertTrue(name, shown.contains(name));
    }

    @Test
    public void c3_openAttachment() throws Exception {
        // the PDF's voice note gets a player; any source plays for 3 s here
        anySourcePlaysThreeSeconds();
        ChatActivity chat = openGroupChat(openGroup("usr1", "learner@example.com", "secret1", "Physics Basics"));
        waitForText(chat, "Chapter 1 (PDF)");
        // Clicking the attachment row starts ChatContentActivity, which next() returns.
        clickable(findContaining(chat.findViewById(R.id.rv_chat_msgs), "Chapter 1 (PDF)")).performClick();
        final ChatContentActivity content = next(chat, ChatContentActivity.class);
        // The action bar title is the attachment's name.
        assertEquals("Chapter 1 (PDF)", content.getSupportActionBar().getTitle().toString());
        waitUntil("the PDF's pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager pages = content.findViewById(R.id.pdfViewPager);
                // The viewer counts as loaded once its pager has an adapter with two pages; until
                // then the view or adapter may still be null.
                return pages != null && pages.getAdapter() != null && pages.getAdapter().getCount() == 2;
            }
        });
    }

    /** C3: an audio attachment left before its url is signed gets no player afterwards. */
    @Test
    public void c3_audioLeftBeforeItLoads() throws Exception {
        anySourcePlaysThreeSeconds();
        // An audio attachment stored by path with sourceType "amazon", so its playable url has to
        // be fetched over the network before any player exists.
        Map<String, Object> audio = new HashMap<>();
        audio.put("name", "note1.m4a");
        audio.put("type", "audio");
        audio.put("sourceType", "amazon");
        audio.put("path", "voice/note1.m4a");
        audio.put("isUploaded", true);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "share");
        msg.put("to", "gr1");
        msg.put("by", "usr2");
        msg.put("content", "Listen to this");
        // Stored with the current time and messageStatus 1 as a message from the admin usr2 to
        // gr1.
        msg.put("timestamp", System.currentTimeMillis());
        msg.put("messageStatus", 1);
        msg.put("data", Collections.singletonList(audio));
        // Written before the chat opens, so it is part of the chat's first load.
        FirebaseDatabase.getInstance().getReference(ORG + "chatMessages/gr1/ch_gr1").push().setValue(msg);
        ChatActivity chat = openGroupChat(openGroup("usr1", "learner@example.com", "secret1", "Physics Basics"));
        waitForText(chat, "note1.m4a");
        // The click records the viewer intent; the viewer is then built by hand below so its
        // lifecycle can be controlled.
        clickable(findContaining(chat.findViewById(R.id.rv_chat_msgs), "note1.m4a")).performClick();

        // a slow network: the url is signed only after the screen is gone
        final List<String> answered = holdNetwork();
        // A one-element array, since the anonymous listener can only change a captured final
        // variable through its contents.
        final int[] players = new int[1];
        // The viewer is built from the intent the chat started, so its url request is queued while
        // the network is held.
        ActivityController<ChatContentActivity> content = Robolectric.buildActivity(ChatContentActivity.class, started(chat)).setup();
        content.get().onBackPressed();
        // The screen is left and fully destroyed before any answer arrives.
        content.pause().stop().destroy();
        // Set after the destroy, so only players created from the late answer onward are counted.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players[0]++;
            }
        });
        // Restarting the app's request queue lets the held request finish after the screen is
        // gone.
        PelnomexApp.getInstance().getRequestQueue().start();
        waitUntil("url signed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered.toString().contains("note1.m4a");
            }
        });
        // No player may have been created, even though the url arrived.
        assertEquals(0, players[0]);
    }

    @Test
    public void c4_messageInfoAndFollowUp() throws Exception {
        // The admin usr2 opens Physics Basics (gr1) and its chat.
        ChatActivity chat = openGroupChat(openGroup("usr2", "admin@example.com", "secret2", "Physics Basics"));
        waitForText(chat, "Please read chapter 1");
        // Climbs from the message text to the row that also holds tv_seen, so the click lands on
        // this message's receipt view.
        View row = rowOf(chat.findViewById(R.id.rv_chat_msgs), "Please read chapter 1", R.id.tv_seen);
        row.findViewById(R.id.tv_seen).performClick();
        AnalyticsInfoFragment info = waitForDialog(chat, AnalyticsInfoFragment.class);
        waitForText(info.getView(), "Read by (1)");
        String text = visibleText(info.getView());
        // Two members: one in Read by (1), one in Remaining (1), with both names listed.
        assertTrue(text, text.contains("Remaining (1)") && text.contains("Lee Second") && text.contains("Lea Learner"));
        info.getView().findViewById(R.id.btn_close).performClick();
        // Lets the closed dialog go before the next one is opened from the same row.
        advance(500);

        // follow up the member who has not read the shared file
        row.findViewById(R.id.iv_trend).performClick();
        // The trend icon opens another AnalyticsInfoFragment, this time the trends view with tabs.
        final AnalyticsInfoFragment trends = waitForDialog(chat, AnalyticsInfoFragment.class);
        showLastTab(trends);
        waitUntil("follow-up button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findContaining(trends.getView(), chat.getString(R.string.follow_up)) != null;
            }
        });
        // The follow-up button is on the last tab, shown by showLastTab.
        clickable(findContaining(trends.getView(), chat.getString(R.string.follow_up))).performClick();
        advance(500);
        Fragment followUp = waitForDialog(chat, FollowUpDialogFragment.class);
        // The count 1 is the single member left in Remaining.
        assertTrue(visibleText(followUp.getView()).contains("Follow up with 1 members"));
        ((EditText) followUp.getView().findViewById(R.id.et_message)).setText("Please read it today");
        followUp.getView().findViewById(R.id.btn_send).performClick();
        waitUntil("follow-up event at the backend", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the first followUp event decides the result: it must target exactly
                // ["usr1"] with the typed message; with no such event yet, the wait goes on.
                for (JSONObject event : BackendServer.events())
                    if ("followUp".equals(event.optString("title")))
                        return event.getJSONObject("data").getJSONArray("users").toString().equals("[\"usr1\"]")
                                && "Please read it today".equals(event.getJSONObject("data").optString("message"));
                return false;
            }
        });
    }

    @Test
    public void c5_resourceTrends() throws Exception {
        GroupHomeActivity group = openGroup("usr2", "admin@example.com", "secret2", "Physics Basics");
        // The trend icon of the PDF's row inside the opened unit folder.
        View row = resourceRow(group, "Chapter 1 (PDF)", R.id.iv_trend);
        // The admin sees the trend icon on resource rows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_trend).getVisibility());
        row.findViewById(R.id.iv_trend).performClick();
        AnalyticsInfoFragment trends = waitForDialog(group, AnalyticsInfoFragment.class);
        waitForText(trends.getView(), "1 total views");
        String text = visibleText(trends.getView());
        // The first page shows view counts and the same read/remaining split as the chat's message
        // info.
        assertTrue(text, text.contains("1 unique views") && text.contains("Read by (1)") && text.contains("Lee Second")
                && text.contains("Remaining (1)"));
        showLastTab(trends);
        waitForText(trends.getView(), "Lea Learner");
        // a later change of the trends does not add the tabs again
        FirebaseDatabase.getInstance().getReference(ORG + "info/gr1/gr1/luAnalytics/n_pdf/member_views").setValue(2);
        advance(500);
        // The tab count stays 3, so an update refreshes the pages rather than appending tabs
        // again.
        assertEquals(3, ((TabLayout) trends.getView().findViewById(R.id.tab_layout)).getTabCount());
    }

    /** C5: the trends of a document whose sub type the backend left out still open. */
    @Test
    public void c5_trendsOfDocumentWithoutSubType() throws Exception {
        // Dropping subType from the backend's node before the group loads makes the group read the
        // document without it.
        BackendServer.store("nodes").getJSONObject("n_pdf").remove("subType");
        GroupHomeActivity group = openGroup("usr2", "admin@example.com", "secret2", "Physics Basics");
        resourceRow(group, "Chapter 1 (PDF)", R.id.iv_trend).findViewById(R.id.iv_trend).performClick();
        waitForText(waitForDialog(group, AnalyticsInfoFragment.class).getView(), "1 total views");
    }

    @Test
    public void c5_trendsAfterRotation() throws Exception {
        GroupHomeActivity group = openGroup("usr2", "admin@example.com", "secret2", "Physics Basics");
        // Clicks the chat tab only; the chat screen is built with a controller below so it can be
        // recreated.
        clickGroupChat(group);
        // started(group) supplies the intent the group started, so this ChatActivity opens the
        // same chat.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, started(group)).setup();
        waitForText(chat.get(), "Please read chapter 1");
        rowOf(chat.get().findViewById(R.id.rv_chat_msgs), "Please read chapter 1", R.id.iv_trend).findViewById(R.id.iv_trend).performClick();
        // the screen turns once the dialog shows but before its trends are read
        while (count(chat.get(), AnalyticsInfoFragment.class) == 0)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Recreating then restores the dialog, which must still load its title and counts.
        chat.recreate();
        AnalyticsInfoFragment trends = waitForDialog(chat.get(), AnalyticsInfoFragment.class);
        waitForText(trends.getView(), chat.get().getString(R.string.resource_trends), "1 total views");
        // and turns again with the trends shown, their pages made anew
        chat.recreate();
        // The dialog is looked up again, as recreate makes a new activity and fragment instance.
        trends = waitForDialog(chat.get(), AnalyticsInfoFragment.class);
        waitForText(trends.getView(), chat.get().getString(R.string.resource_trends), "1 total views");
    }

    @Test
    public void c6_adminSharesResourceIntoGroupChat() throws Exception {
        GroupHomeActivity group = openGroup("usr2", "admin@example.com", "secret2", "Physics Basics");
        // The share icon of the "Force diagram" row in the unit folder.
        View row = resourceRow(group, "Force diagram", R.id.iv_share);
        row.findViewById(R.id.iv_share).performClick();
        Fragment share = waitForDialog(group, ShareDialogFragment.class);
        ((EditText) share.getView().findViewById(R.id.et_message)).setText("Study this diagram");
        share.getView().findViewById(R.id.btn_send).performClick();
        // Lets the dialog close and the shared message be sent before the second share.
        advance(500);
        // the keyboard's send action shares too, and closes the dialog as the button does
        row.findViewById(R.id.iv_share).performClick();
        share = waitForDialog(group, ShareDialogFragment.class);
        EditText etMessage = share.getView().findViewById(R.id.et_message);
        etMessage.setText("And label the forces");
        // The send action of the keyboard, without pressing btn_send.
        etMessage.onEditorAction(EditorInfo.IME_ACTION_SEND);
        advance(500);
        // isAdded() false shows the dialog was dismissed by the editor action.
        assertFalse(share.isAdded());

        // Both shares land in the group chat, as messages holding the typed text and the resource
        // name.
        ChatActivity chat = openGroupChat(group);
        waitForText(chat, "Study this diagram", "And label the forces");
        assertTrue(visibleText(chat).contains("Force diagram"));
    }

    @Test
    public void c7_recordAudioAndSend() throws Exception {
        ChatActivity chat = openGroupChat(openGroup("usr1", "learner@example.com", "secret1", "Chemistry Class"));
        waitForText(chat, "Welcome to the class");
        // askToRecord leads to a started request whose target must be AudioRecorderActivity.
        Dialog picker = askToRecord(chat);
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AudioRecorderActivity.class.getName(), request.getComponent().getClassName());

        AudioRecorderActivity recorder = launch(AudioRecorderActivity.class, request);
        AudioRecordDialogFragment recording = waitForDialog(recorder, AudioRecordDialogFragment.class);
        // The recording dialog is given the file path to record to in its recording_path argument.
        String path = recording.getArguments().getString("recording_path");
        // the recorder under test writes nothing, so the clip is put in place as it would be
        writeBytes(new File(path), 5000);
        // Registers a 3000 ms clip at that path, so a media player can prepare it for review.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        recording.getView().findViewById(R.id.btn_record).performClick();
        // 2000 ms pass between Record and Stop.
        advance(2000);
        recording.getView().findViewById(R.id.btn_stop).performClick();
        Fragment review = waitForDialog(recorder, AudioPlaybackDialogFragment.class);
        review.getView().findViewById(R.id.btn_done).performClick();
        // Done on the review finishes the recorder with RESULT_OK.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The recorder's result intent is delivered to the chat as the answer to its request,
        // which fills the picker with the recording.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertEquals(new File(path).getName(), ((TextView) picker.findViewById(R.id.tv_filename)).getText().toString());
        // tap() asserts Send is enabled once the recording fills the picker.
        tap(picker.findViewById(R.id.btn_send));
        final JSONObject uploads = BackendServer.store("uploads");
        waitUntil("recording uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploads.length() == 1;
            }
        });
        // With exactly one upload, the first key is the recording's relative path in the store.
        String relPath = uploads.keys().next();
        assertEquals("audio", uploads.getJSONObject(relPath).getString("type"));
        waitUntil("recording shown as uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String text = visibleText(chat.findViewById(R.id.rv_chat_msgs));
                // The chat row shows the uploaded file's name and no longer shows the uploading
                // text.
                return text.contains(new File(relPath).getName()) && !text.contains(chat.getString(R.string.uploading));
            }
        });
    }

    @Test
    public void c7_recorderAndReviewLifecycle() throws Exception {
        ChatActivity chat = openGroupChat(openGroup("usr1", "learner@example.com", "secret1", "Chemistry Class"));
        waitForText(chat, "Welcome to the class");
        askToRecord(chat);
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;

        // Cancel before recording only cancels
        AudioRecorderActivity cancelled = launch(AudioRecorderActivity.class, request);
        // Cancel is pressed before Record.
        waitForDialog(cancelled, AudioRecordDialogFragment.class).getView().findViewById(R.id.btn_cancel).performClick();
        advance(500);
        // No review dialog appears, and the result is RESULT_CANCELED.
        assertEquals(0, count(cancelled, AudioPlaybackDialogFragment.class));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // turning the screen mid-recording stops the recording and its timer
        ActivityController<AudioRecorderActivity> turned = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup();
        View recording = waitForDialog(turned.get(), AudioRecordDialogFragment.class).getView();
        recording.findViewById(R.id.btn_record).performClick();
        advance(2000);
        TextView elapsed = recording.findViewById(R.id.tv_elapsed_time);
        // The elapsed time shown after 2000 ms of recording.
        String shown = elapsed.getText().toString();
        turned.recreate();
        advance(3000);
        // After the recreate and 3000 more ms, the old dialog's elapsed time is unchanged, so its
        // timer no longer ticks.
        assertEquals(shown, elapsed.getText().toString());

        // the 15 min limit reports the recording once, Stop after it adds no second review
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // EMULATE makes calls in a wrong player state behave as on a device instead of
                // being ignored, so a call on a player in the wrong state shows up.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                players.add(player);
            }
        });
        ActivityController<AudioRecorderActivity> limited = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup();
        AudioRecordDialogFragment recorder = waitForDialog(limited.get(), AudioRecordDialogFragment.class);
        String path = recorder.getArguments().getString("recording_path");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        recorder.getView().findViewById(R.id.btn_record).performClick();
        // 15 * 60 * 1000 = 900,000 ms, the 15 minute limit, passes while recording.
        advance(15 * 60 * 1000);
        recorder.getView().findViewById(R.id.btn_stop).performClick();
        advance(500);
        // Stop after the limit leaves exactly one review dialog.
        assertEquals(1, count(limited.get(), AudioPlaybackDialogFragment.class));

        // the review's player survives a pause before playing, and is freed when it plays to the end
        final View review = waitForDialog(limited.get(), AudioPlaybackDialogFragment.class).getView();
        waitFor("review prepared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return review.findViewById(R.id.btn_play_pause).getVisibility() == View.VISIBLE;
            }
        });
        // A pause and resume before Play; the same player must still play afterwards.
        limited.pause().resume();
        review.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(players.get(0).isPlaying());
        // 4000 ms is longer than the 3000 ms clip, so playback completes.
        advance(4000);
        assertEquals(2, players.size());
        // After completion a second player exists and the first has reached END, the state a
        // released player has.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    // ********* NAVIGATION ********** //

    /**
     * From the launcher with the user's stored log-in to the group's home, through its card.
     */
    private GroupHomeActivity openGroup(String userId, String loginId, String password, String groupName) {
        // The overload taking the home screen and the group name does the card click; this one
        // adds the log-in and the wait.
        final GroupHomeActivity group = openGroup(startHome(userId, loginId, password), groupName);
        waitUntil("members and lesson plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the group's members and its lesson plans, which later steps
                // (inbox, resources, analytics) read.
                return !group.groupModel().getAllMembers().isEmpty() && !group.getLessonPlans().isEmpty();
            }
        });
        return group;
    }

    private ChatActivity openGroupChat(final GroupHomeActivity group) {
        clickGroupChat(group);
        // The chat tab's click starts ChatActivity, which next() returns.
        return next(group, ChatActivity.class);
    }

    private static void clickGroupChat(final GroupHomeActivity group) {
        // The chat tab view may not exist until the group home has loaded.
        waitUntil("chat tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.findViewById(R.id.ll_group_chat) != null;
            }
        });
        group.findViewById(R.id.ll_group_chat).performClick();
    }

    /** The shown dialogs of the class on the activity. */
    private static int count(FragmentActivity activity, Class<?> cls) {
        int shown = 0;
        // Counts a fragment only if it is added and has a view; a dismissed dialog or one not yet
        // built does not count.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null)
                shown++;
        return shown;
    }

    /**
     * The row of a lesson plan unit in the resources tab, after opening its folder.
     */
    private View resourceRow(final GroupHomeActivity group, final String unitName, int viewId) {
        // The resources tab shows the unit folder "Unit 1 - Motion" once loaded; clicking it opens
        // the folder's rows.
        waitUntil("resource tree", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findContaining(group.getWindow().getDecorView(), "Unit 1 - Motion") != null;
            }
        });
        clickable(findContaining(group.getWindow().getDecorView(), "Unit 1 - Motion")).performClick();
        advance(500);
        return rowOf(group.getWindow().getDecorView(), unitName, viewId);
    }

    /** Shows the last tab's page (the pager keeps only its neighbours). */
    private static void showLastTab(Fragment dialog) {
        waitUntil("tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the dialog has built its tabs; before that, selecting a tab would
                // have none to choose.
                return ((TabLayout) dialog.getView().findViewById(R.id.tab_layout)).getTabCount() > 0;
            }
        });
        TabLayout tabs = dialog.getView().findViewById(R.id.tab_layout);
        // The last index is the count minus one, e.g. 3 tabs select index 2.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        advance(500);
    }

    /** With the rights granted, opens the audio picker and asks it to record; returns the picker. */
    private static Dialog askToRecord(ChatActivity chat) {
        // Both storage and microphone permissions are granted before the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        Dialog picker = pickerSheet(chat, R.id.ll_attachment_audio);
        picker.findViewById(R.id.btn_upload).performClick();
        // The record choice starts AudioRecorderActivity for result; the caller reads that
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_record_audio).performClick();
        return picker;
    }

    /** Opens the attachment sheet, chooses a kind and returns the picker sheet. */
    private static Dialog pickerSheet(ChatActivity chat, int kindId) {
        // Short advances before and after let the sheet and the chosen kind's dialog show.
        advance(100);
        chat.findViewById(R.id.ibtn_attach).performClick();
        ShadowDialog.getLatestDialog().findViewById(kindId).performClick();
        advance(100);
        // After a kind is chosen, the latest dialog is that kind's picker sheet.
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the picker the chat started with the file. */
    private static void pickFile(ChatActivity chat, File file) {
        // Takes the next started request, so each pickFile call must follow exactly one request
        // started by the chat.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers RESULT_OK with a file: Uri of the written file as the picked data.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        advance(100);
    }

    // ********* VIEWS AND DATA ********** //

    /** Clicks a button the user can press. */
    private static void tap(View button) {
        // Asserts the button is enabled first, so pressing a disabled button fails the test.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /** The nearest ancestor of the text that also holds the view with the given id. */
    private static View rowOf(View root, String text, int viewId) {
        // Fails with the root's visible text when the text is not found.
        View view = findContaining(root, text);
        assertNotNull(text + " in:\n" + visibleText(root), view);
        // Walks up the parents until the subtree holds viewId, so the row is the first ancestor
        // containing both.
        while (view.findViewById(viewId) == null)
            view = (View) view.getParent();
        return view;
    }

    /**
     * Reads a database value once and waits for the answer, returning null when the path is empty
     * or the read was cancelled.
     */
    private static Object value(String path) {
        // One-element arrays let the anonymous listener pass back its value and completion.
        final Object[] out = new Object[1];
        final boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read ends the wait with out[0] still null.
                done[0] = true;
            }
        });
        waitUntil("read " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return out[0];
    }

    private static void waitForValue(final String path) {
        waitUntil("value at " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Re-reads the path until it holds any value, e.g. a read receipt written by the
                // app.
                return value(path) != null;
            }
        });
    }

    private static File file(String name, int size) throws IOException {
        // Files are written in the app's files directory, which the picker results point at.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        writeBytes(file, size);
        return file;
    }

    private static void writeBytes(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes size zero bytes, so only the file length matters, e.g. for the 8 MB check.
        out.write(new byte[size]);
        out.close();
    }
}
