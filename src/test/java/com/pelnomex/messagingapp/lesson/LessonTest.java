/*
 * Robolectric tests that drive the lesson-plan screens end to end. Each test logs in through the
 * inherited startHome, opens a group home or the offline books, and checks visible text, the page
 * fragment shown, toasts and what BackendServer stored, received or logged as events. Some tests
 * edit BackendServer's stores before logging in, so the app loads the changed data. The page
 * helpers find the visible child fragment of LesPlanDetailFragment, and nextPage, waitForPage and
 * waitForPdf are built on that lookup. The offline tests chain download, completeDownload and
 * offlineBooks. Network state is switched through the ConnectivityManager shadow, and each test
 * that turns it off and needs it again restores the saved NetworkInfo itself.
 */
package com.pelnomex.messagingapp.lesson;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.activities.OfflineContentActivity;
import com.pelnomex.messagingapp.activities.OfflineGroupsActivity;
import com.pelnomex.messagingapp.activities.SplashActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPDocumentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPFormFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPUnPublishedFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lesson plans and their content (jobs L1-L8), each from the launcher with a stored log-in against the backend
 * stand-in: group gr1 "Physics Basics" with lesson plan lp1 (see BackendServer's data ids).
 */
public class LessonTest extends AppTest {

    /**
     * Runs before every test, so each test starts with the media sources set up by the inherited
     * helper.
     */
    @Before
    public void mediaFiles() {
        anySourcePlaysThreeSeconds();
    }

    /** L1: folders open and close, a members' view hides the admin-only form and marks the unpublished unit. */
    @Test
    public void lessonPlanTree() {
        // The learner signs in first. Unit 1 starts collapsed, so its chapters must not be listed
        // until the folder is tapped.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        waitForText(groupHome, "Unit 1 - Motion");
        assertFalse(visibleText(groupHome).contains("Chapter 1 (PDF)"));
        tap(groupHome, "Unit 1 - Motion");
        String unit1 = visibleText(groupHome);
        assertTrue(unit1, unit1.contains("Chapter 1 (PDF)") && unit1.contains("Experiment video")
                && unit1.contains("Lecture on YouTube") && unit1.contains("Force diagram") && unit1.contains("Reading notes"));
        // A second tap on the same folder collapses it again.
        tap(groupHome, "Unit 1 - Motion");
        assertFalse(visibleText(groupHome).contains("Chapter 1 (PDF)"));

        tap(groupHome, "Unit 2 - Practice");
        String unit2 = visibleText(groupHome);
        assertTrue(unit2, unit2.contains("Feedback form") && unit2.contains("Chapter 2 (coming)"));
        // A member's view must not list the admin-only form at all, not even greyed out.
        assertFalse(unit2, unit2.contains("Teacher report form"));
        // The unpublished unit's own row, not just the screen, must carry the publish caption.
        assertTrue(unit2, visibleText(row(groupHome, "Chapter 2 (coming)")).contains("Will be published on"));

        // The same tree seen by the admin lists the admin-only form and shows no publish caption
        // on the unpublished unit.
        groupHome = openGroup(startHome("usr2", "admin@example.com", "secret2"), "Physics Basics");
        tap(groupHome, "Unit 2 - Practice");
        String admin = visibleText(groupHome);
        assertTrue(admin, admin.contains("Teacher report form"));
        assertFalse(admin, admin.contains("Will be published on"));
    }

    /** L2: paging through the units, the page search of the PDF and the autoplay switch. */
    @Test
    public void pagingThroughUnits() {
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        final LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        // The book PDF has two pages; waitForPdf returns only once its inner pager reports exactly
        // two.
        LPPdfFragment pdf = waitForPdf(content, 2);
        assertEquals("Chapter 1 (PDF)", content.getTitle().toString());
        // The first unit has no previous unit, so Prev is hidden.
        assertEquals(View.GONE, content.findViewById(R.id.img_btn_prev).getVisibility());

        // Book page 2 maps to this unit; page 9 is refused.
        EditText etPage = pdf.getView().findViewById(R.id.et_page);
        // Page 2 of the book still belongs to this unit, so the page shown stays the PDF fragment.
        // Page 9 is outside the book and only raises a toast.
        etPage.setText("2");
        etPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(LPPdfFragment.class, page(content).getClass());
        etPage.setText("9");
        etPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Invalid page number", ShadowToast.getTextOfLatestToast());

        // The video URI is set only after the signed URL comes back, so the test polls instead of
        // asserting at once.
        final VideoView video = nextPage(content, LPVideoFragment.class).getView().findViewById(R.id.video_view);
        waitFor("signed video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "https://app-domain.example/files/content/clip.mp4".equals(shadowOf(video).getVideoURIString());
            }
        });
        // Opening the YouTube page must log an event whose data names the unit n_yt. The check
        // searches each event's JSON text for that pair.
        nextPage(content, LPYoutubeFragment.class);
        waitFor("YouTube playback reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JSONObject event : BackendServer.events()) {
                    if (event.toString().contains("\"luNid\":\"n_yt\"")) return true;
                }
                return false;
            }
        });
        // The image loads asynchronously; a non-null drawable shows that it arrived.
        final ImageView image = nextPage(content, LPImageFragment.class).getView().findViewById(R.id.iv_image);
        waitFor("image shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // The document page is checked at once, with no wait, because it must load its URL as soon
        // as the page is made. The form page that follows waits for its signed URL like the video.
        WebView document = nextPage(content, LPDocumentFragment.class).getView().findViewById(R.id.webview);
        assertEquals("https://app-domain.example/files/content/page.html", shadowOf(document).getLastLoadedUrl());
        final WebView form = nextPage(content, LPFormFragment.class).getView().findViewById(R.id.webview);
        waitFor("signed form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "https://app-domain.example/files/content/form.html".equals(shadowOf(form).getLastLoadedUrl());
            }
        });

        // The last unit is not yet published; Next is hidden there.
        ViewPager pager = content.findViewById(R.id.view_pager);
        // The test jumps straight to the last page through the pager, since the Next button is not
        // needed to reach it.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Fragment later = waitForPage(content, LPUnPublishedFragment.class);
        assertTrue(visibleText(later.getView()).startsWith("This resource will be published on"));
        assertEquals("Chapter 2 (coming)", content.getTitle().toString());
        assertEquals(View.GONE, content.findViewById(R.id.img_btn_next).getVisibility());

        // The autoplay switch is the action view of a toolbar menu item and starts checked.
        SwitchCompat autoplay = (SwitchCompat) toolbarItem(content, R.id.menu_auto_play).getActionView();
        assertTrue(autoplay.isChecked());
        autoplay.setChecked(false);
        // The preference key carries the group id. Its default here is true, so reading false
        // shows that unchecking the switch wrote the value.
        assertFalse(prefs().getBoolean("PREF_AUTO_PLAY_ENABLED_gr1", true));
    }

    /** L2: the content screen, brought back from its saved state after the app's process was dropped, shows its group. */
    @Test
    public void contentRestoredAfterProcessDeath() throws Exception {
        // Activities are built by hand here, so the content screen can go through save, destroy
        // and restore like a process restart.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        tap(groupHome, "Unit 1 - Motion");
        tap(groupHome, "Chapter 1 (PDF)");
        // started, an inherited helper, returns the intent that group home started, so the same
        // intent can rebuild the screen.
        Intent intent = started(groupHome);
        ActivityController<LesPlanContentActivity> content = Robolectric.buildActivity(LesPlanContentActivity.class, intent).setup();
        waitForPdf(content.get(), 2);
        Bundle state = new Bundle();
        // State is saved after pause and before stop, the order the framework uses, and then the
        // activity is destroyed.
        content.pause().saveInstanceState(state).stop().destroy();
        // A new process has no selected group.
        Field selected = PelnomexApp.class.getDeclaredField("selectedGroupModel");
        selected.setAccessible(true);
        selected.set(null, null);
        // The restored screen must not finish and must still report gr1, so its group comes from
        // the intent or the saved Bundle, not from the cleared field.
        LesPlanContentActivity restored = Robolectric.buildActivity(LesPlanContentActivity.class, intent).setup(state).get();
        assertFalse(restored.isFinishing());
        assertEquals("gr1", restored.groupModel().getId());
    }

    /** L2: back in a fullscreen video leaves fullscreen, not the content screen, though the YouTube page was made after it. */
    @Test
    public void backLeavesFullscreenVideo() {
        // Opens the video unit straight from the tree. Its neighbour, the YouTube page, is made
        // after it by the pager.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Experiment video");
        ImageView toggle = waitForPage(content, LPVideoFragment.class).getView().findViewById(R.id.ibtn_fullscreen);
        // Going fullscreen hides the action bar.
        toggle.performClick();
        assertFalse(content.getSupportActionBar().isShowing());
        // Back must only leave fullscreen. The screen stays open, the action bar returns and the
        // toggle shows the fullscreen icon again.
        content.onBackPressed();
        assertFalse(content.isFinishing());
        assertTrue(content.getSupportActionBar().isShowing());
        assertEquals(R.drawable.ic_fullscreen_white, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    /** L3: bookmark a unit, list and jump to it, and find it again after reopening. */
    @Test
    public void bookmarks() throws Exception {
        // The bookmark button shows its state through isSelected, so the test reads the button and
        // not a toast.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        View bookmark = waitForPdf(content, 2).getView().findViewById(R.id.ibtn_bookmark);
        assertFalse(bookmark.isSelected());
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        // Bookmarks are stored per user and then per group, as an array holding the node id, here
        // n_pdf.
        waitFor("bookmark stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject user = BackendServer.store("bookmarks").optJSONObject("usr1");
                return user != null && user.optJSONArray("gr1") != null && user.getJSONArray("gr1").toString().contains("n_pdf");
            }
        });

        // The test moves off the bookmarked page first, so that picking the bookmark has to jump
        // back to it.
        nextPage(content, LPVideoFragment.class);
        // The bookmarks item may show only after the bookmarks load, so its presence and
        // visibility are polled.
        waitFor("bookmarks menu", hasToolbarItem(content, R.id.menu_view_bookmarks));
        shadowOf(content).clickMenuItem(R.id.menu_view_bookmarks);
        advance(100);
        // The bookmarks list is an AlertDialog whose adapter items are the unit titles.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Chapter 1 (PDF)", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForPage(content, LPPdfFragment.class);
        assertEquals("Chapter 1 (PDF)", content.getTitle().toString());

        // Back closes the content screen. Opening the unit again must read the bookmark from the
        // backend, which is why the selected state is polled.
        content.onBackPressed();
        content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        final View reopened = waitForPdf(content, 2).getView().findViewById(R.id.ibtn_bookmark);
        waitFor("bookmark loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reopened.isSelected();
            }
        });
        waitFor("bookmarks menu after reopening", hasToolbarItem(content, R.id.menu_view_bookmarks));
    }

    /** L3: the bookmarks list, open while the screen turns, lists and selects as before. */
    @Test
    public void bookmarksAfterRotation() throws Exception {
        // The bookmark is put into the store before log-in, so the app finds it already there when
        // the screen opens.
        BackendServer.store("bookmarks").put("usr1", new JSONObject().put("gr1", new JSONArray().put("n_pdf")));
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        tap(groupHome, "Unit 1 - Motion");
        tap(groupHome, "Experiment video");
        ActivityController<LesPlanContentActivity> content =
                Robolectric.buildActivity(LesPlanContentActivity.class, started(groupHome)).setup();
        waitFor("bookmarks menu", hasToolbarItem(content.get(), R.id.menu_view_bookmarks));
        shadowOf(content.get()).clickMenuItem(R.id.menu_view_bookmarks);
        advance(100);
        // recreate imitates a screen rotation while the bookmarks dialog is open. The dialog must
        // come back as a child fragment of the detail fragment.
        content.recreate();
        advance(100);
        // The dialog fragment is looked up by its tag in the detail fragment's child manager, not
        // in the activity's.
        DialogFragment bookmarks = (DialogFragment) content.get().getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getChildFragmentManager().findFragmentByTag("");
        ListView list = ((AlertDialog) bookmarks.getDialog()).getListView();
        assertEquals("Chapter 1 (PDF)", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForPage(content.get(), LPPdfFragment.class);
        assertEquals("Chapter 1 (PDF)", content.get().getTitle().toString());
    }

    /** L4: a member plays the note of PDF page 1; the admin picks a note for page 2, uploads it and it lists. */
    @Test
    public void voiceNotes() throws Exception {
        // The learner's part covers playing a note; the admin's part covers changing and uploading
        // notes.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        final View pdfView = waitForPdf(content, 2).getView();
        final ImageView play = pdfView.findViewById(R.id.btn_play_pause);
        // The voice note toolbar and the play button show only once the note of page 1 has been
        // prepared.
        waitFor("note of page 1 prepared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pdfView.findViewById(R.id.voice_note_toolbar).getVisibility() == View.VISIBLE
                        && play.getVisibility() == View.VISIBLE;
            }
        });
        // Members cannot record, so the record button stays hidden for them.
        assertEquals(View.GONE, pdfView.findViewById(R.id.btn_record_new_note).getVisibility());
        play.performClick();
        // The play button switches its icon to pause while the note plays.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        groupHome = openGroup(startHome("usr2", "admin@example.com", "secret2"), "Physics Basics");
        content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        final View adminPdf = waitForPdf(content, 2).getView();
        waitFor("note of page 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adminPdf.findViewById(R.id.voice_note_toolbar).getVisibility() == View.VISIBLE;
            }
        });
        // changing the note offline: the dialog tells that the note cannot be fetched, and its seek bar is safe
        ConnectivityManager network = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        adminPdf.findViewById(R.id.ibtn_delete_note).performClick();
        View change = waitForDialog(content, AudioPlaybackDialogFragment.class).getView();
        // Offline, the change dialog leaves its progress bar invisible and shows the connection
        // error toast.
        assertEquals(View.INVISIBLE, change.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(content.getString(R.string.unable_to_connect_server), ShadowToast.getTextOfLatestToast());
        SeekBar seekBar = change.findViewById(R.id.seek_bar);
        // The seek bar's listener is called directly, with nothing playing, and the test goes on
        // only if that call does not throw.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        change.findViewById(R.id.btn_cancel).performClick();
        shadowOf(network).setActiveNetworkInfo(online);
        ((ViewPager) adminPdf.findViewById(R.id.pdfViewPager)).setCurrentItem(1);
        advance(100);
        View record = adminPdf.findViewById(R.id.btn_record_new_note);
        assertEquals(View.VISIBLE, record.getVisibility());
        // Storage read permission is granted first, so that the record tap leads on to the audio
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        record.performClick();
        advance(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pick_audio).performClick();
        // The picker is started for a result. The test answers it with a file Uri of a copied
        // sample note, as a gallery app would.
        Intent pick = shadowOf(content).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File note = new File(content.getCacheDir(), "page2.m4a");
        copy(new FileInputStream("stubs/server/files/voice/note1.m4a"), note);
        shadowOf(content).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));

        waitFor("note uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Voice note uploaded".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Any stored voice note with nid n_pdf and pageNo 2 satisfies the check, whatever key the
        // backend gave it.
        boolean stored = false;
        JSONObject notes = BackendServer.store("voiceNotes");
        for (Iterator<String> ids = notes.keys(); ids.hasNext(); ) {
            JSONObject meta = notes.getJSONObject(ids.next());
            stored |= "n_pdf".equals(meta.optString("nid")) && meta.optInt("pageNo") == 2;
        }
        assertTrue(notes.toString(), stored);
        // After the upload, page 2 shows the player and hides the record button.
        waitFor("page 2 lists its note", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adminPdf.findViewById(R.id.rl_voice_note_player).getVisibility() == View.VISIBLE
                        && adminPdf.findViewById(R.id.btn_record_new_note).getVisibility() == View.GONE;
            }
        });
    }

    /** L4: a note that the backend refuses (an empty file) is reported to the admin. */
    @Test
    public void refusedVoiceNoteIsReported() throws Exception {
        // Same path as the admin upload in voiceNotes, but the picked file is empty.
        GroupHomeActivity groupHome = openGroup(startHome("usr2", "admin@example.com", "secret2"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        final View pdf = waitForPdf(content, 2).getView();
        ((ViewPager) pdf.findViewById(R.id.pdfViewPager)).setCurrentItem(1);
        waitFor("record button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pdf.findViewById(R.id.btn_record_new_note).getVisibility() == View.VISIBLE;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pdf.findViewById(R.id.btn_record_new_note).performClick();
        advance(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pick_audio).performClick();
        Intent pick = shadowOf(content).getNextStartedActivityForResult().intent;
        // createNewFile leaves a zero-length file, which the backend refuses. The app reports the
        // refusal with the connection error string.
        File empty = new File(content.getCacheDir(), "empty.m4a");
        empty.createNewFile();
        shadowOf(content).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        final String error = content.getString(R.string.unable_to_connect_server);
        waitFor("refusal reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** L5: download a book from its card, read it offline at its last page; a book not downloaded is refused. */
    @Test
    public void offlineBook() throws Exception {
        // Only the Physics download is completed. Chemistry's download is started and never
        // finished, which gives a book that is not downloaded.
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        downloadPhysicsBook(home);
        download(home, "Chemistry Class", "gr2");
        // The stored book must not begin with the PDF header, so it is not kept as a plain PDF.
        // ISO-8859-1 maps each byte to one char, so the four bytes compare as four chars.
        File stored = new File(PelnomexUtils.offlineResourcePath(home, "gr1"));
        byte[] head = new byte[4];
        new FileInputStream(stored).read(head);
        assertFalse("%PDF".equals(new String(head, "ISO-8859-1")));
        // The backend records the completed download under the group id.
        waitFor("download recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.store("offlineDownloads").has("gr1");
            }
        });

        // Offline, the start offers the offline books.
        OfflineGroupsActivity books = offlineBooks(home);
        // A card whose book was never completed opens a dialog saying that it is not downloaded.
        offlineCard(books, "Chemistry Class").performClick();
        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(books.getString(R.string.book_not_downloaded_for_offline)));

        offlineCard(books, "Physics Basics").performClick();
        OfflineContentActivity reader = next(books, OfflineContentActivity.class);
        ((ViewPager) waitForPdf(reader, 2).getView().findViewById(R.id.pdfViewPager)).setCurrentItem(1);
        advance(100);
        reader.onBackPressed();
        offlineCard(books, "Physics Basics").performClick();
        reader = next(books, OfflineContentActivity.class);
        assertEquals(1, ((ViewPager) waitForPdf(reader, 2).getView().findViewById(R.id.pdfViewPager)).getCurrentItem());
    }

    /** L5: a book of a group named with a trailing "-" lists offline under the name. */
    @Test
    public void offlineBookOfGroupNamedWithTrailingHyphen() throws Exception {
        // The group name is given a trailing hyphen before log-in. offlineCard matches names
        // exactly and throws if none matches, so the book must list under Chemistry Class without
        // the hyphen.
        BackendServer.store("groups").getJSONObject("gr2").getJSONObject("meta").put("name", "Chemistry Class-");
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        // Starting the download is enough for the book to be listed offline.
        download(home, "Chemistry Class", "gr2");
        offlineCard(offlineBooks(home), "Chemistry Class");
    }

    /** L5: a book whose page map did not load while it downloaded opens offline, its pages without node ids. */
    @Test
    public void offlineBookWithoutPageMap() throws Exception {
        // With the page map removed, the download runs without one. The reader must still open
        // with both pages.
        BackendServer.store("lessonPlans").getJSONObject("lp1").remove("pageIndexMapping");
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        downloadPhysicsBook(home);
        OfflineGroupsActivity books = offlineBooks(home);
        offlineCard(books, "Physics Basics").performClick();
        waitForPdf(next(books, OfflineContentActivity.class), 2);
    }

    /** L5, L6: in a book read offline, turning or typing a page of another unit finishes the unit of the page left. */
    @Test
    public void offlinePageTurnFinishesThePageLeft() throws Exception {
        // The mapping entry ties the book's second page to the image unit n_img, so turning to
        // page 2 leaves the PDF unit.
        BackendServer.store("lessonPlans").getJSONObject("lp1").getJSONObject("pageIndexMapping").put("lp1_2", "n_img");
        HomeActivity home = startHome("usr1", "learner@example.com", "secret1");
        downloadPhysicsBook(home);
        // offlineBooks turns the network off, so the saved NetworkInfo lets the test bring it back
        // for the events to be sent.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        OfflineGroupsActivity books = offlineBooks(home);
        // the network is back while the book is read
        shadowOf(connectivity).setActiveNetworkInfo(online);
        offlineCard(books, "Physics Basics").performClick();
        OfflineContentActivity reader = next(books, OfflineContentActivity.class);
        View pdf = waitForPdf(reader, 2).getView();
        ((ViewPager) pdf.findViewById(R.id.pdfViewPager)).setCurrentItem(1);
        // the two events are sent apart and may reach the backend in either order
        waitFor("page 2 started and a page finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return luEvents("luStarted", "n_img") > 0 && luEvents("luFinished", "n_pdf") + luEvents("luFinished", "n_img") > 0;
            }
        });
        // Exactly one finish, and it must be for the page left (n_pdf), not for the page entered.
        assertEquals(1, luEvents("luFinished", "n_pdf"));
        assertEquals(0, luEvents("luFinished", "n_img"));

        // a typed page number reports the move once, as a swipe does
        EditText etPage = pdf.findViewById(R.id.et_page);
        // Typing page 1 goes back to the PDF unit. That must start n_pdf a second time and finish
        // n_img once, just as a swipe does.
        etPage.setText("1");
        etPage.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor("page 1 started again and page 2 finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return luEvents("luStarted", "n_pdf") > 1 && luEvents("luFinished", "n_img") > 0;
            }
        });
        // a second report would arrive meanwhile
        Thread.sleep(1000);
        advance(1000);
        assertEquals(1, luEvents("luFinished", "n_img"));
        assertEquals(1, luEvents("luFinished", "n_pdf"));
        // Final counts: n_pdf started twice, opened and then returned to, and each unit finished
        // once.
        assertEquals(2, luEvents("luStarted", "n_pdf"));
    }

    /** L6: the time spent on a unit reaches the backend as an eBookLUAttempted record. */
    @Test
    public void timeSpentReachesBackend() {
        // The clock is advanced 10 s on the PDF page, and Next then ends the unit and sends its
        // time.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        waitForPdf(content, 2);
        advance(10000);
        content.findViewById(R.id.img_btn_next).performClick();
        waitFor("attempt stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Attempts are stored per user as an array, and only the last one is checked.
                JSONArray attempts = BackendServer.store("lpAttempts").optJSONArray("usr1");
                if (attempts == null) return false;
                JSONObject attempt = attempts.getJSONObject(attempts.length() - 1);
                // The ats value must be at least 9000. With a 10000 ms advance this leaves room
                // for time that is not counted.
                return "n_pdf".equals(attempt.optString("luNid")) && "gr1".equals(attempt.optString("groupId"))
                        && attempt.optLong("ats") >= 9000;
            }
        });
    }

    /** L7: a member idle past the settings' interval (60 s) gets the session-expired dialog. */
    @Test
    public void inactivityDialog() {
        // The interval comes from the settings the backend serves; the dialog text names it as 1
        // min.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        waitForPdf(content, 2);
        // The clock is advanced one second at a time for 65 seconds rather than in one jump, so
        // the app's timed checks run at each step along the way.
        for (int i = 0; i < 65; i++) advance(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = visibleText(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("Session expired") && text.contains("1 min"));
    }

    /** L2: a YouTube unit opened from the tree starts playing once. */
    @Test
    public void youtubeOpenedFromTreeStartsOnce() throws Exception {
        // Opened straight from the tree, the YouTube page must report luStarted for n_yt once.
        openUnit(openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics"), "Unit 1 - Motion",
                "Lecture on YouTube");
        waitFor("YouTube started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return luEvents("luStarted", "n_yt") > 0;
            }
        });
        // a second player would report a second start
        Thread.sleep(1000);
        advance(1000);
        assertEquals(1, luEvents("luStarted", "n_yt"));
    }

    /** L2, L3: the content screen is left before its bookmarks and its PDF's signed url arrive. */
    @Test
    public void contentLeftBeforeItLoads() throws Exception {
        // Tapping the chapter starts the content screen, but the activity is built by hand below,
        // so the test controls when it is left.
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        tap(groupHome, "Unit 1 - Motion");
        tap(groupHome, "Chapter 1 (PDF)");
        // holdNetwork returns a list of the answered requests, which is checked at the end.
        final List<String> answered = holdNetwork();
        ActivityController<LesPlanContentActivity> content =
                Robolectric.buildActivity(LesPlanContentActivity.class, started(groupHome)).setup();
        // The screen is left and destroyed first, and only then is the request queue started. The
        // bookmarks reply and the PDF's signed-url reply therefore arrive after the screen is
        // gone.
        content.get().onBackPressed();
        content.pause().stop().destroy();
        PelnomexApp.getInstance().getRequestQueue().start();
        waitFor("bookmarks and url answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered.toString().contains("getUserBookmarks") && answered.toString().contains("book.pdf");
            }
        });
    }

    /** L2: two PDF units side by side each show their own file, also when their downloads overlap. */
    @Test
    public void neighbouringPdfsShowTheirOwnFiles() throws Exception {
        // The video node is rewritten as a second PDF, so Unit 1's first two pages are both PDFs
        // with different files.
        BackendServer.store("nodes").getJSONObject("n_video").put("type", "document").put("subType", "PDF")
                .put("relPath", "content/leaflet.pdf");
        GroupHomeActivity groupHome = openGroup(startHome("usr1", "learner@example.com", "secret1"), "Physics Basics");
        LesPlanContentActivity content = openUnit(groupHome, "Unit 1 - Motion", "Chapter 1 (PDF)");
        LPPdfFragment book = waitForPdf(content, 2);
        final List<String> answered = holdNetwork();
        // Next and then Prev create both PDF pages while the replies are held.
        content.findViewById(R.id.img_btn_next).performClick();
        content.findViewById(R.id.img_btn_prev).performClick();
        // both urls are signed before either download is shown, and both files are fetched
        int signed = requests("/getSignedUrl"), fetched = requests("/files/content/");
        PelnomexApp.getInstance().getRequestQueue().start();
        awaitRequests("/getSignedUrl", signed + 2);
        waitUntil("both signed urls delivered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Splitting on the name yields more than two parts only if it occurs at least
                // twice. For example, "a getSignedUrl b getSignedUrl" splits into three parts.
                return answered.toString().split("getSignedUrl", -1).length > 2;
            }
        });
        awaitRequests("/files/content/", fetched + 2);
        waitForPdf(content, 2);
        // Each PDF child fragment must keep its own file: the book shows 2 pages and the leaflet
        // 1. Mixed-up downloads would show the wrong count.
        for (Fragment page : content.getSupportFragmentManager().findFragmentById(R.id.fragment).getChildFragmentManager().getFragments()) {
            int pages = ((ViewPager) page.getView().findViewById(R.id.pdfViewPager)).getAdapter().getCount();
            assertEquals(page == book ? 2 : 1, pages);
        }
    }

    // ********* HELPERS ********** //

    /** The requests the backend received whose path starts with the prefix. */
    private static int requests(String prefix) {
        // Only GET requests count, since each entry must start with "GET " followed by the prefix.
        int n = 0;
        for (String request : BackendServer.requests()) if (request.startsWith("GET " + prefix)) n++;
        return n;
    }

    /** Waits, without running the app's main thread, until the backend has received the requests and answered them. */
    private static void awaitRequests(String prefix, int count) throws Exception {
        // Polls every 10 ms up to 1500 times, about 15 s, on the test thread without advancing the
        // main looper. The assertion is exact, so an extra request fails it too. The final 500 ms
        // sleep gives the backend time to send its answers.
        for (int i = 0; i < 1500 && requests(prefix) < count; i++) Thread.sleep(10);
        assertEquals(count, requests(prefix));
        Thread.sleep(500);
    }

    /**
     * Counts the events with the given title whose data object names the unit. Events without a
     * data object are skipped.
     */
    private static int luEvents(String title, String luNid) {
        int n = 0;
        for (JSONObject event : BackendServer.events()) {
            JSONObject data = event.optJSONObject("data");
            if (title.equals(event.optString("title")) && data != null && luNid.equals(data.optString("luNid"))) n++;
        }
        return n;
    }

    /**
     * The folder is tapped only when the unit is not already listed, because tapping an open
     * folder collapses it.
     */
    private static LesPlanContentActivity openUnit(GroupHomeActivity groupHome, String folder, String unit) {
        if (findText(groupHome.getWindow().getDecorView(), unit) == null) tap(groupHome, folder);
        tap(groupHome, unit);
        return next(groupHome, LesPlanContentActivity.class);
    }

    /** The page the content screen shows. */
    private static Fragment page(FragmentActivity content) {
        // The page is the first child fragment of the detail fragment that is user-visible, has a
        // view and is not a dialog. The bookmarks dialog is also a child fragment. Returns null
        // when no page qualifies yet.
        LesPlanDetailFragment detail = (LesPlanDetailFragment) content.getSupportFragmentManager().findFragmentById(R.id.fragment);
        for (Fragment fragment : detail.getChildFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null && !(fragment instanceof DialogFragment)) return fragment;
        }
        return null;
    }

    /**
     * page returns null before a page is laid out, and isInstance(null) is false, so the wait
     * keeps polling. The cast after it holds because the wait passed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForPage(final FragmentActivity content, final Class<T> cls) {
        waitFor(cls.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(page(content));
            }
        });
        return (T) page(content);
    }

    /** Taps Next and waits for the page. */
    private static <T extends Fragment> T nextPage(FragmentActivity content, Class<T> cls) {
        content.findViewById(R.id.img_btn_next).performClick();
        return waitForPage(content, cls);
    }

    /**
     * Waits for the PDF page first and then for its inner pager to have an adapter with exactly
     * the given page count.
     */
    private static LPPdfFragment waitForPdf(FragmentActivity content, final int pages) {
        final LPPdfFragment pdf = waitForPage(content, LPPdfFragment.class);
        waitFor("pdf pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager pager = pdf.getView().findViewById(R.id.pdfViewPager);
                return pager.getAdapter() != null && pager.getAdapter().getCount() == pages;
            }
        });
        return pdf;
    }

    /**
     * Reads the item from the toolbar's menu; it is null if the menu lacks it.
     */
    private static android.view.MenuItem toolbarItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Used as a wait condition, because the item may be added or made visible only after data
     * loads.
     */
    private static Callable<Boolean> hasToolbarItem(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.view.MenuItem item = toolbarItem(activity, id);
                return item != null && item.isVisible();
            }
        };
    }

    /** Taps the card's download icon and returns the DownloadManager id of the book's resource row. */
    private static long download(HomeActivity home, String groupName, final String groupId) {
        // Tapping the icon stores an offline resource row keyed by group id. The row is polled
        // through the DAO until it exists, and its DownloadManager id is returned.
        card(home, groupName).findViewById(R.id.iv_download).performClick();
        final OfflineResource[] resource = new OfflineResource[1];
        waitFor("download of " + groupId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                resource[0] = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().load(groupId);
                return resource[0] != null;
            }
        });
        return resource[0].getDownloadId();
    }

    /** Does the DownloadManager's part: fetches the URL into the destination, then reports the download complete. */
    private static void completeDownload(long downloadId) throws Exception {
        // The file is written and the status set before the completion broadcast is sent, so
        // whatever handles the broadcast finds both.
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        copy(new URL(request.getUri().toString()).openStream(), destination);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    }

    /** Downloads the book of Physics Basics and waits until it is stored encrypted. */
    private static void downloadPhysicsBook(HomeActivity home) throws Exception {
        // Waits until the offline group record of gr1 is marked downloaded, after the completed
        // download has been processed.
        completeDownload(download(home, "Physics Basics", "gr1"));
        waitFor("book encrypted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().load("gr1").getIsDownloaded();
            }
        });
    }

    /** Starts the app again without a network and takes the offline books that it offers. */
    private static OfflineGroupsActivity offlineBooks(HomeActivity home) {
        // The network stays off after this helper returns; callers that need it must restore it.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, the restarted app goes from splash to home and shows a dialog there.
        // Its negative button opens the offline books.
        home = next(launch(SplashActivity.class, new Intent(home, SplashActivity.class)), HomeActivity.class);
        advance(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return next(home, OfflineGroupsActivity.class);
    }

    /**
     * Only laid-out cards are searched, and names must match exactly. The block returned is the
     * view that takes the tap.
     */
    private static View offlineCard(OfflineGroupsActivity books, String groupName) {
        RecyclerView groups = books.findViewById(R.id.rv_offline_groups);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View card = groups.getChildAt(i);
            if (((TextView) card.findViewById(R.id.tv_grp_name)).getText().toString().equals(groupName)) {
                return card.findViewById(R.id.ll_group_block);
            }
        }
        throw new AssertionError("no offline card " + groupName);
    }

    /**
     * Copies in 8 KB chunks until end of stream, then closes both streams.
     */
    private static void copy(InputStream in, File to) throws Exception {
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        out.close();
        in.close();
    }
}
