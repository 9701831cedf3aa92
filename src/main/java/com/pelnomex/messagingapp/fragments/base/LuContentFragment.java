/*
 * Base fragment for content screens that reports viewing stats, raises an inactivity alert and
 * attaches one voice note per page. onCreate reads the screen arguments and wires the
 * GroupProvider callbacks; subclasses then call loadContent, setupVoiceNoteUI and setLoaded, and
 * drive stats through sendLuEvent. mHandler carries three self-rescheduling runnables: the
 * time-spent counter, the inactivity countdown and the voice-note progress ticker. Voice notes
 * live in a page-keyed map, and each page gets a fresh MediaPlayer that goes through prepare,
 * onPrepared, play or pause, completion and stopPlayback. In offline mode, files are decrypted to
 * plain copies that onDetach deletes.
 */
package com.pelnomex.messagingapp.fragments.base;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AudioRecorderActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPAudioFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.model.group.VoiceNoteMeta;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.YoutubeUtils;
import com.pelnomex.messagingapp.utils.network.DownloadVoiceNoteJob;
import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements the provider, playback dialog, encryption and YouTube callbacks itself. The
 * signed-url, YouTube and encrypt callbacks only log or do nothing here, so any use of their
 * results has to come from an override.
 */
public class LuContentFragment extends Fragment implements View.OnClickListener, GroupProvider.AddVoiceNoteResultListener, GroupProvider.LoadVoiceNotesResultListener,
        AudioPlaybackDialogFragment.PlaybackListener,
        GroupProvider.SignedUrlResultListener , EncryptionUtils.EncryptDecrypCompletedListener ,
        YoutubeUtils.GetYtDownloadUrlListener {

    private static final String TAG = LuContentFragment.class.getSimpleName();
    /**
     * Tick of the time-spent counter in milliseconds. atrRunnable adds this much per tick while
     * running, so 10 s of running is 20 ticks and ats = 10000.
     */
    private final int TIMER_DELAY = 500;
    /**
     * Tick of the inactivity countdown. Each tick adds one to inactiveTimeInSecs, so that count is
     * in seconds.
     */
    private final int INACTIVITY_TIMER_DELAY = 1000;
    /**
     * Holds the voice note listeners set in onCreate and the per-page signed-url listener
     * installed by prepareCurrentPageVoiceNoteUI.
     */
    protected GroupProvider mGroupProvider;
    /**
     * Main-thread handler created in onCreate. All three timers post to it, so it must exist
     * before any event is sent.
     */
    protected Handler mHandler;
    /**
     * True while the inactivity alert is on screen. restartInactivityTimer will not re-arm the
     * countdown, and the FINISHED branch stops it instead.
     */
    protected boolean isInactivityDialogShowing;
    protected BookmarkStateListener bookmarkStateListener;
    protected PageSearchListener pageSearchListener;
    protected int pageIndex;
    /**
     * Also the key into voiceNotes and the page sent with uploads and HU events.
     */
    protected int currentPage = 1; //Always specifies current pdf page or audio note index.
    protected String nId;
    protected String refId;
    protected String groupId;
    protected String chatId;
    protected String msgId;
    protected String luType;
    protected String luName;
    protected String luFileName;
    /**
     * Mirrors setUserVisibleHint, and STARTED forces it true. The inactivity runnable stops itself
     * when this is false.
     */
    protected boolean isVisibleToUser;
    protected Constants.LP_BOOK_TYPE bookType;
    protected int length;
    protected String offlineFileName;
    protected boolean isOfflineViewing;
    /**
     * Duration of the current voice note in milliseconds, set in onPrepared and sent with every HU
     * event.
     */
    protected int huLength;
    /**
     * Reschedules itself every tick whether or not the counter is running, and adds to ats only
     * while isRunning. pauseTimer therefore freezes the total without removing the callback; only
     * finishTimer removes it.
     */
    private Runnable atrRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning)
                ats += TIMER_DELAY;

            mHandler.postDelayed(atrRunnable, TIMER_DELAY);
        }
    };
    /**
     * Timestamps from PelnomexUtils.currentTimeStamp. startTime is taken on STARTED, and endTime
     * only when a session finishes.
     */
    private long startTime;
    private long endTime;
    /**
     * Milliseconds counted since the last STARTED or RESUMED, since both reset it to zero; this is
     * the value PAUSED and FINISHED report.
     */
    private long ats;    //Actual time spent
    private Constants.LU_SOURCE_TYPE sourceType;
    /**
     * Gates the counter. isStarted and isFinished bound one session, and PAUSED, RESUMED and
     * FINISHED are ignored outside a started session.
     */
    private boolean isRunning;
    protected boolean isStarted;
    private Button btnNewNote;
    /**
     * Voice notes keyed by page number, at most one per page. The map is replaced wholesale when a
     * load result arrives.
     */
    private SparseArrayCompat<VoiceNoteMeta> voiceNotes = new SparseArrayCompat<>();
    private Dialog audioSourceDialog;
    private Belvedere belvedere;
    private AppCompatSeekBar seekBar;
    private View voiceNotePlayerView;
    private TextView tvElapsedTime;
    private ImageButton ibtnPlayPause;
    private ImageButton ibtnDeleteNote;
    private View vnoteToolbar;
    private MediaPlayer mMediaPlayer;
    private ProgressBar progressBar;
    /**
     * True once the current note has been started by the user or by autoplay. stopPlayback clears
     * it, so the next press starts from zero and sends HU STARTED again.
     */
    private boolean isPlaybackStarted;
    private VoiceNoteAutoplayEventListener autoplayEventListener;
    /**
     * Set by subclasses through setLoaded once their content is shown; voice note autoplay waits
     * for it.
     */
    private boolean isLoaded;
    /**
     * Admins see the record button on pages without a note and never get the inactivity alert.
     */
    private boolean isUserAdmin;
    // Playback timer runnable delay = 1000;
    // Showing time elapsed(minutes:seconds) time, reaml play time(in mSecs)
    private int elapsedTime;
    /**
     * Starts true, so a FINISHED sent before any STARTED is ignored.
     */
    protected boolean isFinished = true;
    /**
     * Read by prepareCurrentPageVoiceNoteUI, so a new page keeps the toolbar hidden while the
     * controls are hidden.
     */
    protected boolean isControlsShowing = true;
    /**
     * False between HU STARTED and the HU FINISHED that stopPlayback sends, so each play-through
     * reports FINISHED once.
     */
    protected boolean isHuFinished = true;
    private long publishOn;   //publishedOn time if available
    private long deadline;    //deadline for eBooks

    /**
     * Turned on by updateDownloadIcon only when no completed offline copy exists;
     * onCreateOptionsMenu inflates the download menu from it.
     */
    private boolean canDownload;
    private String contentUrl;
    /**
     * Seconds counted by the inactivity runnable, reset to zero whenever the countdown is stopped
     * or restarted.
     */
    private int inactiveTimeInSecs;

    /**
     * Path of the decrypted copy of the offline content, recorded in onDecryptCompleted and
     * deleted in onDetach.
     */
    private String plainFilePath;

    /**
     * Reads every argument up front, so the fragment must be created with an arguments bundle;
     * without one, getArguments() returns null and these reads fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here on the main thread's looper, before any timer can post to it.
        mHandler = new Handler();

        nId = getArguments().getString("PARAM_CONTENT_NID");
        bookType = (Constants.LP_BOOK_TYPE) getArguments().getSerializable("PARAM_PARENT");
        refId = getArguments().getString("PARAM_REF_ID");
        groupId = getArguments().getString("PARAM_GROUP_ID");
        chatId = getArguments().getString("PARAM_CHAT_ID");
        msgId = getArguments().getString("PARAM_MSG_ID");
        // Missing long arguments default to 0, and the page index defaults to 1.
        publishOn = getArguments().getLong("PARAM_LP_PUBLISHED_ON", 0L);
        pageIndex = getArguments().getInt("PARAM_LP_PAGE_INDEX", 1);
        deadline = getArguments().getLong("PARAM_LP_DEADLINE",0);
        sourceType = (Constants.LU_SOURCE_TYPE) getArguments().getSerializable("PARAM_LU_SOURCE_TYPE");
        isOfflineViewing = getArguments().getBoolean("PARAM_IS_OFFLINE_CONTENT", false);
        offlineFileName = getArguments().getString("PARAM_OFFLINE_RES_FILE_NAME","");

        // Offline, admin status comes from the bundle; online, it comes from the currently
        // selected group.
        if (isOfflineViewing)
            isUserAdmin = getArguments().getBoolean("PARAM_IS_ADMIN_DOWNLOADED_CONTENT", false);
        else
            isUserAdmin = PelnomexApp.getSelectedGroupModel().isUserAdmin();

        mGroupProvider = new GroupProvider();
        mGroupProvider.setAddVoiceNoteResultListener(this);
        mGroupProvider.setLoadVoiceNotesResultListener(this);

        // Parent listeners are optional. Each stays null unless the parent fragment implements
        // that interface, and isAutoplayEnabled treats a null listener as autoplay off.
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof LuContentFragment.VoiceNoteAutoplayEventListener)
                autoplayEventListener = ((LuContentFragment.VoiceNoteAutoplayEventListener) getParentFragment());

            if (getParentFragment() instanceof LuContentFragment.BookmarkStateListener)
                bookmarkStateListener = ((LuContentFragment.BookmarkStateListener) getParentFragment());

            if (getParentFragment() instanceof LuContentFragment.PageSearchListener)
                pageSearchListener = ((LuContentFragment.PageSearchListener) getParentFragment());
        }
    }

    /**
     * Offline, url is the encrypted file, decrypted to the decrypted-resource path for
     * offlineFileName, with the result arriving in onDecryptCompleted. Online, the loader shows
     * while the url is signed.
     */
    protected void loadContent(String url) {

        if (isOfflineViewing)
            EncryptionUtils.deCrypt(url, PelnomexUtils.decryptedResourcePath(getContext(), offlineFileName), this);
        else {
            showLoader();
            // A fresh GroupProvider is used here, so the signed-url listener that mGroupProvider
            // keeps for voice notes is not replaced. Results arrive in onSignedUrlSuccess and
            // onSignedUrlError.
            new GroupProvider().setSignedUrlResultListener(this).signUrl(url, refId);
        }
    }

    /**
     * Must be called with the inflated view before any voice-note UI can appear, because
     * prepareCurrentPageVoiceNoteUI returns early until vnoteToolbar is set. The seek bar stays
     * disabled until a note is prepared.
     */
    protected void setupVoiceNoteUI(View view) {

        vnoteToolbar = view.findViewById(R.id.voice_note_toolbar);
        voiceNotePlayerView = view.findViewById(R.id.rl_voice_note_player);

        ibtnDeleteNote = view.findViewById(R.id.ibtn_delete_note);
        ibtnDeleteNote.setOnClickListener(this);

        ibtnPlayPause = view.findViewById(R.id.btn_play_pause);
        ibtnPlayPause.setOnClickListener(this);

        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.setEnabled(false);

        progressBar = view.findViewById(R.id.progress_bar);

        btnNewNote = view.findViewById(R.id.btn_record_new_note);
        btnNewNote.setOnClickListener(this);

        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);

        if (isOfflineViewing) {
            // Notes are stored under their page's node id. A page with none, as in a book without
            // its offline group row, has no notes, and a null id cannot be bound to the query.
            List<OfflineVoiceNote> offlineVoiceNotes = nId == null ? Collections.<OfflineVoiceNote>emptyList()
                    : PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao()
                    .queryBuilder().where(OfflineVoiceNoteDao.Properties.ParentResId.eq(nId)).list();

            // Each stored row becomes a page-keyed entry. If two rows share a page, put keeps only
            // the last one.
            for (OfflineVoiceNote offlineVoiceNote : offlineVoiceNotes)
                voiceNotes.put(offlineVoiceNote.getPageNo(), new VoiceNoteMeta(offlineVoiceNote.getId(), offlineVoiceNote.getUrl()));

            prepareCurrentPageVoiceNoteUI();
        } else {
            // Online, the loader stays up until onLoadVoiceNotesResultSuccess or its error
            // callback hides it.
            showLoader();
            mGroupProvider.loadVoiceNotes(nId);
        }

    }

    /**
     * Skipped when the activity is finishing, leaving onDestroy to stop playback and send
     * FINISHED. sendHuEvent reports PAUSED only if the page has a note, but always restarts the
     * inactivity countdown.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!getActivity().isFinishing()) {
            pausePlayback();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The download menu appears only after updateDownloadIcon has set canDownload and
        // invalidated the menu.
        if (canDownload)
            inflater.inflate(R.menu.resource_details_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While offline, any item is consumed here with a toast.
        if (!PelnomexUtils.isOnline()) {
            PelnomexUtils.showToast(R.string.offline_alert_title, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Check whether parent fragment set autoplay listener or not.
    private boolean isAutoplayEnabled() {
        return autoplayEventListener != null && autoplayEventListener.isAutoplayEnabled();
    }

    /**
     * Decided by runtime class, so only LPYoutubeFragment instances count.
     */
    boolean isYoutube() {
        return this instanceof LPYoutubeFragment;
    }

    /**
     * Sets content url and sets author friendly resource name
     *
     * @param url resource file url
     */
    protected void setContentUrl(String url) {
        contentUrl = url;
        luName = getArguments().getString("PARAM_LU_NAME");
        String resUrl = getArguments().getString("PARAM_CONTENT_URL");
        // For YouTube, the file name is the content url plus .mp4. Otherwise it is the text after
        // the last slash of PARAM_CONTENT_URL: a/b/book.pdf gives book.pdf, and a value with no
        // slash is used whole because lastIndexOf returns -1.
        if (isYoutube()) {
            luFileName = contentUrl + ".mp4";
        } else {
            if (resUrl != null)
                luFileName = resUrl.substring(resUrl.lastIndexOf("/") + 1);
            else // to handle null resource url
                luFileName = luName;
        }
    }

    /**
     * Needs a live activity and a content url. With downloads enabled in the app config and no
     * completed offline row for nId, it sets canDownload and invalidates the menu so
     * onCreateOptionsMenu inflates the download item. It never sets canDownload back to false.
     */
    private void updateDownloadIcon() {
        if (getActivity() == null || getActivity().isFinishing() || contentUrl == null)
            return;
        if (PelnomexApp.appConfig().isDownloadEnabled()) {
            OfflineResource or = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().queryBuilder()
                    .where(OfflineResourceDao.Properties.Id.eq(nId))
                    .where(OfflineResourceDao.Properties.IsDownloadComplete.eq(true)).unique();
            if (or == null) {
                canDownload = true;
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Starts registered jobs in job class
     */
    private void downloadVoiceNotes() {

        if (voiceNotes.size() <= 0)
            return;

        // Each page's note is saved as an offline row tied to nId and its page before its job is
        // queued, so offline viewing can later find it by ParentResId.
        for (int i = 0; i < voiceNotes.size(); i++) {
            int page = voiceNotes.keyAt(i);
            VoiceNoteMeta voiceNoteMeta = voiceNotes.get(page);
            OfflineVoiceNote offlineVoiceNote = new OfflineVoiceNote(voiceNoteMeta.getId(), page, voiceNoteMeta.getUrl(), nId);
            // insertOrReplace overwrites a row with the same key, so repeating the download does
            // not add duplicates.
            PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao().insertOrReplace(offlineVoiceNote);
            DownloadVoiceNoteJob job = new DownloadVoiceNoteJob(offlineVoiceNote);
            // Queued on the app-wide voice note job manager.
            PelnomexApp.getInstance().getVoiceNoteDownloadJobManager().addJobInBackground(job);
        }
    }

    @Override
    public void onDestroy() {
        // Finish lesson if its started but not yet finished when we destroy fragment object.
        if (getUserVisibleHint()) {
            // FINISHED is ignored unless a session is running, so this only closes an open one.
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        }

        // Releases the player; this is the only call in this class that passes true.
        stopPlayback(true);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {

            // Becoming visible re-prepares the current note only when a player exists, content is
            // loaded and autoplay is on, which can start it playing again. Becoming hidden stops
            // and rewinds without releasing the player.
            if (mMediaPlayer != null && isLoaded && isAutoplayEnabled())
                prepareCurrentPageVoiceNoteUI();
        } else
            stopPlayback(false);

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_record_new_note:
                startAudioPickerFeature();
                break;
            // The current note stops first so the dialog plays it alone. The dialog's done
            // callback reopens the audio picker to replace the note.
            case R.id.ibtn_delete_note:
                stopPlayback(false);
                showChangeNoteDialog();
                break;
            case R.id.btn_play_pause:
                playPauseVoiceNote();
                break;
        }
    }

    /**
     * Sends stats related to form submission.
     *
     * @param action Example: SUBMITTED/SAVED
     * @param title  What form was submitted
     */
    protected void sendFormEvent(String action, String title, String percentage) {
        // Reads the selected team's id, so a team must be selected when a form event is sent.
        UsageHandler.eventForm(action, PelnomexApp.getSelectedTeamModel().getId(), groupId, nId, sourceType, chatId, msgId, title, percentage);
    }

    /**
     * Sends form event without percentage.
     *
     * @param action SUBMITTED/SAVED
     * @param title  What form was submitted
     */
    protected void sendFormEvent(String action, String title) {
        sendFormEvent(action, title, null);
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title STARTED/PAUSED/RESUMED/SEEK/FINISHED
     */

    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title) {
        // Defaults to seek position 0 and success true.
        sendLuEvent(title, 0, true);
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title     STARTED/PAUSED/RESUMED/SEEK/FINISHED
     * @param milliSecs seek time in milliseconds
     */
    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, int milliSecs) {
        sendLuEvent(title, milliSecs, true);
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title     STARTED/PAUSED/RESUMED/SEEK/FINISHED
     * @param isSuccess true/false
     */
    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, boolean isSuccess) {
        sendLuEvent(title, 0, isSuccess);
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title     STARTED/PAUSED/RESUMED/SEEK/FINISHED
     * @param milliSecs Seek position in milliseconds. Required only for seek but does not hurt if you are not using it
     * @param isSuccess only sent with FINISHED
     */
    private void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, int milliSecs, boolean isSuccess) {

        // Each branch reports the event, then moves the time-spent counter and the inactivity
        // countdown to match.
        switch (title) {
            case STARTED:
                Log.d(this.getClass().getSimpleName(), "STARTED");
                // STARTED has no guard, so it begins a new session with ats back at zero and the
                // start time taken now.
                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length, 0, false);
                startTimer();

                //Force fragment as visible
                isVisibleToUser = true;

                // No need to show inactivity alert for any media content
                if (this instanceof LPAudioFragment || this instanceof LPVideoFragment
                        || this instanceof LPYoutubeFragment)
                    stopInactivityTimer();
                else
                    restartInactivityTimer();

                break;
            case PAUSED:
                // Outside a started session, PAUSED and RESUMED are dropped entirely, including
                // the inactivity restart.
                if (!isStarted) return;

                Log.d(this.getClass().getSimpleName(), "PAUSED");
                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length, 0, false);
                pauseTimer();
                restartInactivityTimer();
                // Each pause reports an attempt with the time counted since the last start or
                // resume.
                UsageHandler.eBookLuAttempt(nId, luType, sourceType, groupId, startTime, endTime, ats, publishOn, deadline, chatId, msgId);
                break;
            case RESUMED:
                if (!isStarted) return;

                Log.d(this.getClass().getSimpleName(), "RESUMED");
                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length, 0, false);

                // resumeTimer zeroes ats, so the next report counts only from here.
                resumeTimer();

                // No need to show inactivity alert for any media content
                if (this instanceof LPAudioFragment || this instanceof LPVideoFragment
                        || this instanceof LPYoutubeFragment)
                    stopInactivityTimer();
                else
                    restartInactivityTimer();
                break;
            case SEEK:
                Log.d(this.getClass().getSimpleName(), "SEEK");
                // Only SEEK carries a position in milliseconds; the other events send 0.
                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length, milliSecs, false);

                // No need to show inactivity alert for media content while it is running
                if ((this instanceof LPAudioFragment || this instanceof LPVideoFragment
                        || this instanceof LPYoutubeFragment) && isRunning)
                    stopInactivityTimer();
                else
                    restartInactivityTimer();

                break;
            case FINISHED:
                // Guarded so that a session reports FINISHED once. A second FINISHED, or one sent
                // before STARTED, does nothing.
                if (!isStarted || isFinished) return;


                Log.d(this.getClass().getSimpleName(), "FINISHED");
                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length, 0, isSuccess);

                // finishTimer removes the counter runnable and stamps endTime before the attempt
                // is reported with it.
                finishTimer();
                UsageHandler.eBookLuAttempt(nId, luType, sourceType, groupId, startTime, endTime, ats, publishOn, deadline, chatId, msgId);

                // Media content keeps watching for inactivity after finishing, unless the inactivity dialog is showing
                if ((this instanceof LPAudioFragment || this instanceof LPVideoFragment
                        || this instanceof LPYoutubeFragment) && !isInactivityDialogShowing)
                    restartInactivityTimer();
                else
                    stopInactivityTimer();

                break;
        }
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title STARTED || PAUSED || RESUMED || SEEK || FINISHED
     */
    private void sendHuEvent(UsageHandler.HU_EVENT_TITLE title) {
        sendHuEvent(title, 0);
    }

    /**
     * Sends stats related to the book viewer.
     *
     * @param title     STARTED || PAUSED || RESUMED || SEEK || FINISHED
     * @param milliSecs Seek position in milliseconds. Required only for seek but does not hurt if you are not using it
     */
    private void sendHuEvent(UsageHandler.HU_EVENT_TITLE title, int milliSecs) {
        // HU events need a note on the current page. Without one, only the inactivity countdown is
        // restarted.
        if (getCurrentVoiceNote() != null) {
            Log.d(this.getClass().getSimpleName(), "HU " + title.toString());
            UsageHandler.eventHu(title, nId, luType, getCurrentVoiceNote().getId(), getCurrentVoiceNote().getType(),
                    currentPage, sourceType, chatId, msgId, groupId, huLength, milliSecs);
        }
        restartInactivityTimer();
    }

    /**
     * Sets values to timer and starts counting
     */
    private void startTimer() {
        ats = 0L;
        isRunning = true;
        isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        // The first tick lands one TIMER_DELAY later, so a session shorter than 500 ms counts 0.
        mHandler.postDelayed(atrRunnable, TIMER_DELAY);
    }

    /**
     * Stops inactivity timer and resets the inactive time count.
     */
    private void stopInactivityTimer() {
        mHandler.removeCallbacks(inactivityTimerRunnable);
        inactiveTimeInSecs = 0;
    }

    /**
     * Resets the actual time spent and continues counting.
     */
    private void resumeTimer() {
        ats = 0L;
        isRunning = true;
    }

    /**
     * Stops counting the actual time spent.
     */
    private void pauseTimer() {
        isRunning = false;
    }

    /**
     * Stops the timer and records the end time.
     */
    private void finishTimer() {
        isRunning = false;
        isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();
        // Removing the callback is what stops the self-rescheduling counter, which pauseTimer
        // leaves posted.
        mHandler.removeCallbacks(atrRunnable);
    }

    /**
     * Ticks once a second while armed. It stops itself when the fragment is hidden. While a voice
     * note plays it returns without rescheduling, so counting resumes only when something calls
     * restartInactivityTimer, such as an HU event or the end of playback. With a configured
     * interval of 300, the alert shows on tick 301, about 301 seconds after the last restart.
     */
    private Runnable inactivityTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVisibleToUser) {
                stopInactivityTimer();
                return;
            }

            try {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    return;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            inactiveTimeInSecs++;

            if (!(inactiveTimeInSecs > PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInSecs())) {
                mHandler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
            } else {
                inactivityDetected();
            }

            Log.e("InActivity", nId + " Secs: " + inactiveTimeInSecs);
        }
    };

    /**
     * Stopping first removes any pending tick and zeroes the count, so repeated calls never stack
     * runnables.
     */
    protected void restartInactivityTimer() {
        stopInactivityTimer();

        // Only non-admin users get the inactivity alert, and not while it is already showing.
        if (!isUserAdmin && isVisibleToUser && !isInactivityDialogShowing &&
                PelnomexApp.appConfig().getDialogSettings().getShowWSInactivityAlert())
            mHandler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        stopInactivityTimer();
        // Plain copies are deleted only in offline mode, where they were made.
        if (isOfflineViewing)
            deleteOfflineDecryptedFile();
    }

    /**
     * Deletes the decrypted content file and the decrypted path of each voice note. File.delete
     * returns false for a path that was never written.
     */
    private void deleteOfflineDecryptedFile() {
        if (plainFilePath != null) {
            File file = new File(plainFilePath);
            file.delete();
        }

        if (voiceNotes.size() > 0) {
            for (int i = 0; i < voiceNotes.size(); i++) {
                int page = voiceNotes.keyAt(i);
                VoiceNoteMeta voiceNoteMeta = voiceNotes.get(page);
                File file = new File(PelnomexUtils.decryptedResourcePath(getContext(), voiceNoteMeta.getFilename()));
                file.delete();
            }
        }
    }

    /**
     * Alert shows when ever user dont preform any action on screen
     */
    private void inactivityDetected() {
        // Skipped when there is no live activity to host the dialog.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The dialog cannot be cancelled, so Refresh is the only way out.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.session_expired)
                .setMessage(PelnomexApp.getPelnomexString(R.string.inactivity_alert, PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInMins()))
                .setPositiveButton(R.string.refresh, onInactivityRefreshClicked)
                .setCancelable(false)
                .show();

        // The flag is set before FINISHED is sent, so that branch stops the countdown instead of
        // re-arming it. isSuccess false marks the session as ended by inactivity.
        isInactivityDialogShowing = true;
        stopInactivityTimer();
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
    }

    /**
     * Inactivity Alert listener
     */
    private DialogInterface.OnClickListener onInactivityRefreshClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            isInactivityDialogShowing = false;
            // If video/youtube fragment is finished due to inactivity then replay
            if (isFinished && (LuContentFragment.this instanceof LPYoutubeFragment
                    || LuContentFragment.this instanceof LPVideoFragment)) {
                restartVideoPlayback();
            } else {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            }
        }
    };

    /**
     * Shows a toast and backs out of the screen through the activity's back handling.
     */
    public void showOfflineAlert() {
        PelnomexUtils.showToast(R.string.unable_to_connect, true);
        goBack();
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    protected boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Re-prepares the current page's note. Its onPrepared now sees isLoaded and can autoplay.
     */
    protected void setLoaded(boolean loaded) {
        isLoaded = loaded;
        prepareCurrentPageVoiceNoteUI();
    }

    /**
     * Null when the current page has no note.
     */
    private VoiceNoteMeta getCurrentVoiceNote() {
        return voiceNotes.get(currentPage);
    }

    /**
     * Play or pause button are available based on current state.
     * Inorder to track HU events we will toggle the playback related functions
     * in below if else statement.
     */
    private void playPauseVoiceNote() {

        // Expects a prepared player; the play button is only made visible in onPrepared.
        if (isPlaybackStarted) {
            if (mMediaPlayer.isPlaying()) {
                pausePlayback();
                sendHuEvent(UsageHandler.HU_EVENT_TITLE.PAUSED);
            } else {
                resumePlayback();
                sendHuEvent(UsageHandler.HU_EVENT_TITLE.RESUMED);
            }
        } else {
            isPlaybackStarted = true;
            // elapsedTime held the total length for display, so it is zeroed before counting up.
            elapsedTime = 0;
            resumePlayback();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.STARTED);

            /**
             *  During repeated playback we should not track HU finished event when playback is reset
             *  it will automatically appear when playback completed.
             */
            isHuFinished = false;
        }
    }

    /**
     * Move media player and starts counting. On the FIRST call, it starts the
     * playback at the very beginning (0 sec). On the later calls (unpause), it
     * will resume the playback from the last paused position.
     */
    private void resumePlayback() {
        mMediaPlayer.start();
        // Each call posts one ticker and pausePlayback removes it, keeping a single ticker per
        // playing note.
        mHandler.postDelayed(playbackTimerRunnable, 1000);
        ibtnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Pause the playback.
     */
    private void pausePlayback() {
        if (mMediaPlayer == null)
            return;

        // isPlaying throws IllegalStateException on a released player; the ticker and button are
        // still reset below.
        try {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mHandler.removeCallbacks(playbackTimerRunnable);
        ibtnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    /**
     * With autoplay, a PDF fragment turns to its next page and tells the parent only when
     * showNextPage returns false; other content tells the parent at once. Without autoplay, the
     * inactivity countdown, which stopped while the note played, is re-armed.
     */
    protected void playbackCompleted() {
        if (isAutoplayEnabled()) {
            if (this instanceof LPPdfFragment) {
                if (!((LPPdfFragment) this).showNextPage()) {
                    if (autoplayEventListener != null)
                        autoplayEventListener.onPlaybackCompleted();
                }
            } else if (autoplayEventListener != null)
                autoplayEventListener.onPlaybackCompleted();
        } else {
            restartInactivityTimer();
        }
    }

    /**
     * Shows the current voice note in a playback dialog, from where it can be replaced.
     */
    void showChangeNoteDialog() {
        // The fragment is passed as the PlaybackListener, so the dialog's done action lands in
        // onPlaybackDone.
        AudioPlaybackDialogFragment.newInstance(getCurrentVoiceNote().getUrl(), this, AudioPlaybackDialogFragment.PLAYBACK_TYPE.PDF_VOICE_NOTE).show(getChildFragmentManager(), AudioPlaybackDialogFragment.class.getSimpleName());
    }

    private void startAudioPickerFeature() {
        // Request code 1003 ties this permission request to the check in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
        } else {
            showAudioPickerOptions();
        }
    }

    private void showAudioPickerOptions() {

        // Built with gallery request code 1066, the same code the pick intent uses, so
        // onActivityResult can hand that result to it. The instance is kept in a field for that
        // callback.
        belvedere = Belvedere.from(getActivity())
                .withGalleryRequestCode(1066)
                .build();

        audioSourceDialog = new Dialog(getActivity());
        audioSourceDialog.setContentView(R.layout.dialog_audio_picker);

        View record = audioSourceDialog.findViewById(R.id.ll_record_audio);
        record.setOnClickListener(onAudioSourceClickListener);

        View pick = audioSourceDialog.findViewById(R.id.ll_pick_audio);
        pick.setOnClickListener(onAudioSourceClickListener);

        audioSourceDialog.show();
    }

    private View.OnClickListener onAudioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The chooser closes before either activity starts.
            if (audioSourceDialog != null && audioSourceDialog.isShowing()) {
                audioSourceDialog.dismiss();
            }

            switch (view.getId()) {
                case R.id.ll_record_audio:
                    Intent intent = new Intent(getActivity(), AudioRecorderActivity.class);
                    // Code 1067 returns the recorder's file path in PARAM_AUDIO_RECORDED_PATH.
                    startActivityForResult(intent, 1067);
                    break;

                case R.id.ll_pick_audio:
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1066);
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1003) {
            // Empty grant results, as when the request is interrupted, count as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAudioPickerOptions();
            } else {
                /*
                 * Check if a user clicked DENY in the permission rationale
                 * pop-up window. If clicked DENY, show them a dialog
                 * to show how to re-enable their old denied permissions.
                 */
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PelnomexUtils.showStorageDeniedDialog(getActivity());
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first picked file is considered.
        if (requestCode == 1066) {

            belvedere.getFilesFromActivityOnResult(requestCode, resultCode, data, new BelvedereCallback<List<BelvedereResult>>() {
                @Override
                public void success(List<BelvedereResult> result) {

                    if (result == null || result.isEmpty()) {
                        return;
                    }

                    // Picked audio must not exceed 8 MB
                    if (result.get(0).getFile().length() <= 8388608L) {
                        startVoiceUpload(result.get(0).getFile());
                    } else {
                        PelnomexUtils.showToast(R.string.file_size_must_be_less_then_8_mb, true);
                    }
                }
            });
        } else if (requestCode == 1067) {
            // A recording that does not return RESULT_OK is ignored.
            if (resultCode == Activity.RESULT_OK) {
                File file = new File(data.getStringExtra("PARAM_AUDIO_RECORDED_PATH"));
                startVoiceUpload(file);
            }
        }
    }

    /**
     * The upload is tied to the current page. The loader stays up until
     * onAddVoiceNoteResultSuccess or its error callback hides it.
     */
    void startVoiceUpload(File file) {
        showLoader();
        mGroupProvider.attachVoiceNote(file.getAbsolutePath(), groupId, nId, currentPage);
    }

    // Display relevant UI for current page, used to handle multiple pdf pages and voice notes.
    protected void prepareCurrentPageVoiceNoteUI() {

        // Returns until setupVoiceNoteUI has bound the views, so subclasses without voice-note UI
        // can call it freely.
        if (vnoteToolbar == null)
            return;

        // The previous note is stopped first, which also sends its HU FINISHED if it had been
        // started.
        stopPlayback(false);

        if (getCurrentVoiceNote() != null && isControlsShowing)
            vnoteToolbar.setVisibility(View.VISIBLE);
        else
            vnoteToolbar.setVisibility(View.GONE);

        if (getCurrentVoiceNote() != null) {

            btnNewNote.setVisibility(View.GONE);
            voiceNotePlayerView.setVisibility(View.VISIBLE);
            // The spinner shows and the play button hides until onPrepared swaps them.
            progressBar.setVisibility(View.VISIBLE);
            ibtnPlayPause.setVisibility(View.INVISIBLE);

            // Offline notes are decrypted from their id-named file to a plain copy, which onDetach
            // deletes.
            if (isOfflineViewing) {
                EncryptionUtils.deCrypt(PelnomexUtils.offlineVoiceNoteFilePath(getContext(), getCurrentVoiceNote().getId()),
                        PelnomexUtils.decryptedResourcePath(getContext(), getCurrentVoiceNote().getFilename()), new EncryptionUtils.EncryptDecrypCompletedListener() {
                            @Override
                            public void onEncryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
                            }

                            @Override
                            public void onDecryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
                                if (isSuccess)
                                    prepareMediaPlayer(outputFilePath);
                                else   // Hide the voice note toolbar when decryption fails
                                    vnoteToolbar.setVisibility(View.GONE);
                            }
                        });
            } else {

                // The listener is installed on the shared provider before signUrl, so the signed
                // result reaches this page's handler.
                mGroupProvider.setSignedUrlResultListener(new GroupProvider.SignedUrlResultListener() {
                    @Override
                    public void onSignedUrlSuccess(String signedUrl) {
                        // No player is made for a page left while the url was signed.
                        if (getView() != null)
                            prepareMediaPlayer(signedUrl);
                    }

                    @Override
                    public void onSignedUrlError(VolleyError error) {
                        error.printStackTrace();
                    }
                });

                mGroupProvider.signUrl(getCurrentVoiceNote().getUrl(), null);
            }

        } else if (isUserAdmin) {
            voiceNotePlayerView.setVisibility(View.GONE);
            btnNewNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases any earlier player before creating a new one, so at most one player is held.
     * Preparation is asynchronous and ends in onPreparedListener or onErrorListener. If
     * setDataSource throws IOException, the error is only logged and the spinner stays.
     */
    private void prepareMediaPlayer(String playbackUrl) {
        try {
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setDataSource(playbackUrl);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing the prepared listener stops a pending prepare from enabling controls or
     * autoplaying. A soft stop rewinds to zero; a hard stop also resets and releases the player.
     */
    void stopPlayback(boolean isHardStop) {
        if (mMediaPlayer == null)
            return;

        mMediaPlayer.setOnPreparedListener(null);

        if (!isHuFinished) {
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.FINISHED);
            isHuFinished = true;
        }

        pausePlayback();

        isPlaybackStarted = false;
        seekBar.setProgress(0);
        mMediaPlayer.seekTo(0);
        // The label shows the note's total length after a stop; for example, 95000 ms reads 01:35.
        elapsedTime = mMediaPlayer.getDuration();
        updateProgressView(false);

        if (isHardStop) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
    }

    /**
     * Here we use two things  timer routine & SeekBar Updates as per play back
     * Based on playback time we will calculate time elapsed in terms of mins:secs
     */
    private void updateProgressView(boolean isPlaybackUpdate) {
        // Minutes and seconds come from whole seconds: 125000 ms is 125 s, which reads 02:05. The
        // seek bar moves only on ticker updates, since a drag has already set it.
        int mm = elapsedTime / 1000 / 60;
        int ss = elapsedTime / 1000 % 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(), "%02d:%02d", mm, ss));

        if (isPlaybackUpdate)
            seekBar.setProgress(elapsedTime);
    }

    /**
     * Requests the fresh note list, then refreshes the UI with the map still in hand.
     * onLoadVoiceNotesResultSuccess refreshes it again once the new note arrives.
     */
    @Override
    public void onAddVoiceNoteResultSuccess() {
        mGroupProvider.loadVoiceNotes(nId);
        PelnomexUtils.showToast(R.string.voice_note_uploaded, true);
        prepareCurrentPageVoiceNoteUI();
        hideLoader();
    }

    @Override
    public void onAddVoiceNoteResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
    }

    @Override
    public void onLoadVoiceNotesResultSuccess(SparseArrayCompat<VoiceNoteMeta> voiceNoteMetas) {
        // Replaces the whole map with the loaded one, then prepares the current page.
        voiceNotes = voiceNoteMetas;
        prepareCurrentPageVoiceNoteUI();
        hideLoader();
    }

    @Override
    public void onLoadVoiceNotesResultError(VolleyError error) {
        error.printStackTrace();
        hideLoader();
    }

    @Override
    public void onPlaybackCancled() {
    }

    /**
     * Done in the change-note dialog means replace, so the audio picker reopens for a new note.
     */
    @Override
    public void onPlaybackDone() {
        startAudioPickerFeature();
    }

    /**
     * Leaves fullscreen through the host activity, which must be a PelnomexBaseActivity for the
     * cast, and shows the toolbar only when the page has a note.
     */
    protected void showControls() {
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).toggleFullscreenMode(false);

        if (getCurrentVoiceNote() != null)
            vnoteToolbar.setVisibility(View.VISIBLE);

        isControlsShowing = true;
    }

    /**
     * Enters fullscreen through the host activity and hides the toolbar. The flag keeps later page
     * changes from showing the toolbar again.
     */
    protected void hideControls() {
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).toggleFullscreenMode(true);

        if (vnoteToolbar != null)
            vnoteToolbar.setVisibility(View.GONE);

        isControlsShowing = false;
    }

    /**
     * The cast requires the host to be a PelnomexBaseActivity. With no activity attached, the call
     * does nothing.
     */
    protected void showLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).showLoader();
        }
    }

    protected void hideLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).hideLoader();
        }
    }

    /**
     * Hook for the inactivity refresh on finished video content; empty in this class.
     */
    protected void restartVideoPlayback() {
    }

    @Override
    public void onGetYtDownloadUrlCompleted(String signedRefUrl) {
    }

    /**
     * Only logs in this class; content signed through loadContent is used only if a subclass
     * overrides this.
     */
    @Override
    public void onSignedUrlSuccess(String signedUrl) {
        Log.e(TAG, "onSignedUrlSuccess: ");
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        Log.e(TAG, "onSignedUrlError: ");
    }

    @Override
    public void onEncryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
        // On success, the plain path is kept for deletion on detach. On failure, a dialog whose OK
        // and cancel both leave the screen is shown.
        if (isSuccess)
            plainFilePath = outputFilePath;
        else   // In case of decrypt is failed
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.offline_resource_not_exist)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    })
                    .show();
        }
    }

    /**
     * Implemented by a parent fragment and picked up in onCreate. Pages are identified either by
     * node id or by page number.
     */
    public interface BookmarkStateListener {

        boolean isBookmarked(String nid);

        boolean isBookmarked(int page);

        void updateBookmark(String nid, boolean isChecked);

        void updateBookmark(int page, boolean isChecked);
    }

    /**
     * Picked up from the parent in onCreate; when it is absent, autoplay counts as off.
     */
    public interface VoiceNoteAutoplayEventListener {
        /**
         * Call back when audio note playback completed.
         */
        void onPlaybackCompleted();

        /**
         * @return true if voice notes should play automatically.
         */
        boolean isAutoplayEnabled();
    }

    /**
     * Picked up from the parent in onCreate when the parent implements it.
     */
    public interface PageSearchListener {
        boolean onPageSearch(int page);

        void onPageChanged(int page);

        String getPageNid(int currentPage);
    }

    /**
     * Backs out of the screen when its dialog button is pressed.
     */
    public DialogInterface.OnClickListener networkAlertCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            goBack();
        }
    };

    /**
     * Here we use two things  timer routine & SeekBar Updates as per play back
     * Based on playback time we will calculate time elapsed in terms of mins:secs
     */
    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Adds one second per tick only while playing and stops rescheduling otherwise.
            // Elapsed time is counted here rather than read from the player, and a seek resets it
            // from the seek bar.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Update time elapsed(mm:ss)
                elapsedTime += 1000;
                mHandler.postDelayed(playbackTimerRunnable, 1000);
                updateProgressView(true);
            }
        }
    };

    /**
     * Updates elapsed time while dragging and seeks the playback when released.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic updates are ignored, so the ticker's own setProgress does not rewrite
            // elapsedTime.
            if (fromUser) {
                elapsedTime = seekBar.getProgress();
                updateProgressView(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is applied only on release, in milliseconds, because the bar's max is the
            // duration in ms.
            mMediaPlayer.seekTo(seekBar.getProgress());
            elapsedTime = seekBar.getProgress();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.SEEK, seekBar.getProgress());
        }
    };

    /**
     * onPrepared called when play back set asynchronously
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                // It's possible to user navigate to back screen directly before call back, so to avoid crash return.
                if (mMediaPlayer == null)
                    return;

                seekBar.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                ibtnPlayPause.setVisibility(View.VISIBLE);

                // set seek bar with media length and update elapsed time
                int totalTimeInMills = mMediaPlayer.getDuration();
                huLength = totalTimeInMills;  // Important API returns value in milliseconds
                seekBar.setMax(totalTimeInMills);
                // Starting at the total length makes the label show the note's duration before
                // play.
                elapsedTime = totalTimeInMills;
                updateProgressView(false);

                // Autoplay waits for setLoaded. If the note prepares first, setLoaded re-prepares
                // it and this check runs again.
                if (isLoaded && isAutoplayEnabled()) {
                    playPauseVoiceNote();
                }

            } catch (IllegalStateException ie) {
                ie.printStackTrace();
            }
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // stopPlayback sends HU FINISHED and rewinds before the autoplay or inactivity step.
            stopPlayback(false);
            playbackCompleted();
        }
    };

    /**
     * Logs by the extra code only. Returning true marks the error as handled, so MediaPlayer does
     * not go on to call the completion listener.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("MediaPlayerError", "onError: IO");
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("MediaPlayerError", "onError: Timeout");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("MediaPlayerError", "onError: Unsupported");
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("MediaPlayerError", "onError: Mallformed");
                    break;
            }

            return true;
        }
    };
}
