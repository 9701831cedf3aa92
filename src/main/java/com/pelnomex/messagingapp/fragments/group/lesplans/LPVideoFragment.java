/*
 * Plays one video inside a pager page and reports its playback to the usage tracker through
 * sendLuEvent. onCreateView reads PARAM_CONTENT_URL. A valid URL goes straight to the
 * PelnomexVideoView; anything else goes to loadContent, whose callbacks set the URI later.
 * onPrepared starts playback only while the page is visible, and setUserVisibleHint starts or
 * pauses the view as the pager changes pages and moves the back-press listener with it. A toggle
 * button flips isFullscreen, from which doLayout rebuilds sizes, toolbar and orientation, and
 * onBackPressed leaves fullscreen before anything else.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.PelnomexVideoView;

/**
 * This class plays a video <br><strong>param - PARAM_CONTENT_URL  </strong>
 */
public class LPVideoFragment extends LuContentFragment implements MediaPlayer.OnPreparedListener, View.OnClickListener, PelnomexVideoView.PlaybackListener, MediaPlayer.OnCompletionListener, PelnomexBaseActivity.OnBackPressListener {

    private static final String TAG = LPVideoFragment.class.getSimpleName();

    private PelnomexVideoView videoView;
    private MediaController mMediaController;
    private ImageButton btnFSToggle;

    /**
     * Single source for doLayout; onClick and onBackPressed change it only through setFullscreen,
     * so the layout always follows the flag.
     */
    private boolean isFullscreen;
    private View cardView;
    private String url;
    /**
     * Start margin of the card, saved on entering fullscreen and reapplied to all four sides on
     * leaving; it stays 0 until the first fullscreen entry.
     */
    private int cardMargin;

    /**
     * isPaused and seekPos are set together in onPause; seekPos is the MediaPlayer position in
     * milliseconds that onPrepared seeks back to, and onCompletion resets it to 0 so a finished
     * video starts over.
     */
    private boolean isPaused;
    private int seekPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited content type to the video value before any loading starts.
        luType = Constants.CHAT_DATA_TYPE.video.toString();

        View v = inflater.inflate(R.layout.fragment_lpvideo, container, false);
        cardView = v.findViewById(R.id.card_view);
        // The fragment must be created with arguments; a missing key leaves url null, which
        // URLUtil.isValidUrl rejects, so it goes through loadVideo.
        url = getArguments().getString("PARAM_CONTENT_URL");
        btnFSToggle = v.findViewById(R.id.ibtn_fullscreen);
        btnFSToggle.setOnClickListener(this);

        mMediaController = new MediaController(getActivity());

        videoView = v.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setPlaybackListener(this);
        // The view and controller are wired both ways: the view shows the controller, and the
        // controller anchors its bar to the view and drives it as its media player.
        videoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(videoView);
        mMediaController.setMediaPlayer(videoView);

        // The loader appears only on the visible page; onPrepared and setUserVisibleHint(true)
        // hide it.
        if (getUserVisibleHint())
            showLoader();

        // A valid URL is played directly. Anything else goes through loadContent, whose result
        // arrives in onSignedUrlSuccess or onDecryptCompleted, and both of those set the video
        // URI.
        if (URLUtil.isValidUrl(url)) {
            setContentUrl(url);
            videoView.setVideoURI(Uri.parse(url));
        } else {
            loadVideo();
        }

        // Back presses go to the page shown, not to the neighbour the pager created last;
        // setUserVisibleHint hands them on as the pages change.
        if (getUserVisibleHint())
            ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(this);

        return v;
    }


    /**
     * This method is responsible for loading the video content from the url.
     */
    void loadVideo() {
        // The reload button of the network alert calls this too, so a retry sends the same url
        // through loadContent again.
        loadContent(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause is recorded only for the visible page, only after playback has started and not
        // while the activity finishes; the saved position is what onPrepared seeks to if the
        // player is prepared again.
        if (getUserVisibleHint() && videoView != null && !getActivity().isFinishing() && isStarted) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            isPaused = true;
            seekPos = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // RESUMED is sent only if onPause set isPaused, so the first resume sends nothing;
        // playback itself is not restarted here.
        if (getUserVisibleHint() && isPaused) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
            isPaused = false;
        }
    }

    @Override
    protected void restartVideoPlayback() {
        // After the inherited restart the controller is re-anchored and re-attached before
        // start(), so its bar controls this view again.
        super.restartVideoPlayback();
        mMediaController.setAnchorView(videoView);
        videoView.setMediaController(mMediaController);
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //If not visible don't play
        if (getUserVisibleHint() && !isInactivityDialogShowing) {
            hideLoader();
            // length is the inherited duration field, taken in milliseconds from the prepared
            // player.
            length = mp.getDuration();
            mp.start();
            // A nonzero seekPos means this prepare follows a pause, so playback resumes there
            // without a second STARTED; otherwise this is a first start and isStarted is set,
            // which onPause needs before it records a pause.
            if (seekPos != 0) {
                mp.seekTo(seekPos);
            } else {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                isStarted = true;
            }

            mp.setOnCompletionListener(LPVideoFragment.this);
            if (isInactivityDialogShowing) {
                mp.pause();
            }
        }
    }

    @Override
    public void onSignedUrlSuccess(String url) {
        // The signed URL replaces the argument as the content URL and is played at once; preparing
        // it leads to onPrepared.
        setContentUrl(url);
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        error.printStackTrace();

        // Offline is recognized only by this exact message, ignoring case; any other error,
        // including one with no message, shows the network alert, whose reload button calls
        // loadVideo.
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
        super.onDecryptCompleted(isSuccess, inputFilePath, outputFilePath);
        // A failed decryption has no file to show; super's dialog leaves the screen.
        if (!isSuccess)
            return;

        // The decrypted file's path is used as the video URI.
        videoView.setVideoURI(Uri.parse(outputFilePath));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The listener is set on becoming visible and cleared on being hidden, so only the page
        // shown can leave fullscreen on Back; without an activity this step is skipped.
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(isVisibleToUser ? this : null);
        if (isVisibleToUser) {
            // videoView is null before onCreateView, so a hint that arrives earlier only reaches
            // super.
            if (videoView != null) {
                videoView.start();
                videoView.setOnCompletionListener(this);
                hideLoader();
            }
        } else {
            if (videoView != null) {
                if (videoView.isPlaying())
                    videoView.pause();
                // FINISHED is sent whenever a created page is hidden, whether or not it was
                // playing.
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    public void hideMediaController() {
        if (mMediaController != null)
            mMediaController.hide();
    }

    @Override
    public void onClick(View v) {
        // Each click flips the mode.
        setFullscreen(!isFullscreen);
    }

    private void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        doLayout();
    }

    private void doLayout() {
        if (isFullscreen) {
            hideToolbar();
            btnFSToggle.setImageResource(R.drawable.ic_fullscreen_exit_white);
            // Landscape is forced while in fullscreen; leaving it requests sensor orientation, not
            // whatever was set before.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // layout params for card view
            RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Saved before zeroing so that leaving fullscreen can restore it; a 16 px start margin
            // is saved as 16 and later set on all four sides, even if the other margins differed.
            cardMargin = cardLayoutParams.getMarginStart();
            cardLayoutParams.setMargins(0, 0, 0, 0);


            // Layout params for video view
            RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {
            showToolbar();
            btnFSToggle.setImageResource(R.drawable.ic_fullscreen_white);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // layout params for card view
            RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);


            // Layout params for video view
            RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void hideToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The window flag hides the status bar as well; this needs an AppCompatActivity with a
        // support action bar.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying: ");
        // isFinished (inherited) decides whether a play after completion counts as a new start
        // rather than as a resume.
        if (isFinished) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        } else {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
    }

    @Override
    public void onSeekTo(int pos) {
        Log.d(TAG, "onSeekTo: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, pos);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion: ");
        // The position is cleared so that the next prepare counts as a first start, and
        // playbackCompleted passes the end on to the inherited handling.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
        seekPos = 0;
        playbackCompleted();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // Back is consumed only to leave fullscreen; returning false leaves the press to the
        // activity.
        if (isFullscreen) {
            setFullscreen(false);
            handled = true;
        }

        return handled;
    }


    // Dialog click listeners,
    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Takes the same load path as the non-URL branch of onCreateView.
            loadVideo();
        }
    };

}
