/*
 * Plays a YouTube video by id inside a pager page through a child YouTubePlayerSupportFragment,
 * passing the player's playback and state callbacks on to sendLuEvent. The player is set up by
 * initializeYoutubeVideo from onCreateView or setUserVisibleHint(true), depending on which finds
 * the other already done. onInitializationSuccess stores the player, registers this class for its
 * callbacks and loads the video. Hiding the page or pausing the fragment releases the player;
 * onPause saves the position, onResume rebuilds the player, and the next onPlaying seeks back.
 * Fullscreen comes from the player's own control, and doLayout resizes the card and player view to
 * match.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;

public class LPYoutubeFragment extends LuContentFragment implements PelnomexBaseActivity.OnBackPressListener, YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    private static final String TAG = LPYoutubeFragment.class.getSimpleName();

    private View cardView;
    private String videoId;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until onInitializationSuccess and again after every release in onPause or
     * setUserVisibleHint(false).
     */
    private YouTubePlayer youTubePlayer;


    private boolean isFullscreen;
    private boolean isPaused;
    private int currentSeekPos;//in millis
    /**
     * Start margin saved on entering fullscreen and restored on all four sides on leaving; it is 0
     * until the first entry.
     */
    private int cardMargin;
    private boolean canLoadVideo = false; // Lets the later of onCreateView and setUserVisibleHint(true) initialize the player
    private boolean isReleasedOnPause; // Lets onResume rebuild only the player that onPause released

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited content type to the video value before the player is set up.
        luType = Constants.CHAT_DATA_TYPE.video.toString();

        View v = inflater.inflate(R.layout.fragment_lpyoutube, container, false);
        cardView = v.findViewById(R.id.card_view);
        // The argument holds the video id that loadVideo receives; it is also recorded as the
        // content URL.
        videoId = getArguments().getString("PARAM_CONTENT_URL");
        setContentUrl(videoId);

        // If a visible hint came before the view, it found videoId null and set the flag, so the
        // player is set up here; otherwise only the flag is set, and the visible-hint path starts
        // the player by checking videoId.
        if (canLoadVideo)
            initializeYoutubeVideo();
        else
            canLoadVideo = true;


        // Back presses go to the page shown, not to the neighbour the pager created last;
        // setUserVisibleHint hands them on as the pages change.
        if (getActivity() != null && getUserVisibleHint())
            ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(this);

        return v;
    }

    private void initializeYoutubeVideo() {
        // The child fragment must sit in fragment_lpyoutube under youtube_fragment; its view is
        // kept for doLayout, and initialize reports later through onInitializationSuccess or
        // onInitializationFailure.
        YouTubePlayerSupportFragment youTubePlayerFragment = (YouTubePlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.youtube_fragment);
        youTubePlayerView = (YouTubePlayerView) youTubePlayerFragment.getView();
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }


    @Override
    protected void restartVideoPlayback() {
        // The video reloads from the start only if a player exists; isPaused is cleared first so
        // that onVideoStarted counts this as a new start.
        super.restartVideoPlayback();
        if (youTubePlayer != null) {
            isPaused = false;
            youTubePlayer.loadVideo(videoId);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(isVisibleToUser ? this : null);
        if (isVisibleToUser) {
            // A non-null videoId shows that onCreateView has already run.
            if (videoId != null)
                initializeYoutubeVideo();
            else
                canLoadVideo = true;
        } else {
            if (youTubePlayer != null) {
                // Hiding the page frees the player completely, and currentSeekPos is not updated
                // on this path; becoming visible again builds a new one through
                // initializeYoutubeVideo.
                youTubePlayer.release();
                youTubePlayer = null;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }


    private void doLayout() {
        // The casts assume the card is a LinearLayout child and the player view a FrameLayout
        // child.
        if (isFullscreen) {
            hideToolbar();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // layout params for card view
            LinearLayout.LayoutParams cardLayoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Saved before zeroing so that the else branch can restore it; a 16 px start margin
            // comes back as 16 on every side.
            cardMargin = cardLayoutParams.getMarginStart();
            cardLayoutParams.setMargins(0, 0, 0, 0);


            // Layout params for video view
            FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) youTubePlayerView.getLayoutParams();
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {
            showToolbar();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // layout params for card view
            LinearLayout.LayoutParams cardLayoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);


            // Layout params for video view
            FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) youTubePlayerView.getLayoutParams();
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void hideToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;
        // With the custom-layout flag the player leaves layout and orientation to this fragment,
        // which is why onFullscreen calls doLayout.
        youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlaybackEventListener(this);
        youTubePlayer.setPlayerStateChangeListener(this);

        // While the inactivity dialog shows, the player is kept but no video is loaded, so
        // restartVideoPlayback can load it later.
        if (!isInactivityDialogShowing)
            youTubePlayer.loadVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Failure is only logged and no player is stored, so the null-checked paths skip playback.
        Log.e(TAG, "onInitializationFailure: " + result.toString());
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Each fullscreen change the player reports is copied into isFullscreen before the layout
        // is rebuilt.
        this.isFullscreen = isFullscreen;
        doLayout();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (isFullscreen) {
            // The player is asked to leave fullscreen, and the layout follows through onFullscreen
            // once the player reports the change.
            youTubePlayer.setFullscreen(false);
            handled = true;
        }

        return handled;
    }


    // Playback event Listener methods
    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying: ");
        // isPaused, set by videoPaused or onError, marks this play as a resume; a position saved
        // in onPause is applied once and cleared, so 42000 ms saved before release seeks the new
        // player to 42 s.
        if (isPaused) {
            if (currentSeekPos != 0) {
                youTubePlayer.seekToMillis(currentSeekPos);
                currentSeekPos = 0;
            }

            sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
            isPaused = false;
        } else if (isFinished) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // videoPaused runs before the release, so PAUSED is reported while the fragment still
        // counts as started.
        videoPaused();
        if (youTubePlayer != null) {
            // The position is read first because the player must not be used after release.
            currentSeekPos = youTubePlayer.getCurrentTimeMillis();
            youTubePlayer.release();
            isReleasedOnPause = true;
        }
        youTubePlayer = null;
    }

    @Override
    public void onPaused() {
        videoPaused();
    }

    private void videoPaused() {
        // Only pauses after a start are counted, and none are recorded while the activity is
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (isStarted) {
                Log.d(TAG, "onPaused: ");
                isPaused = true;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only the visible page restarts the inactivity timer and rebuilds the player.
        if (isVisibleToUser) {
            restartInactivityTimer();
            // On the first resume onCreateView or setUserVisibleHint has already initialized it.
            if (isReleasedOnPause)
                initializeYoutubeVideo();
            isReleasedOnPause = false;
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped: ");
    }

    @Override
    public void onBuffering(boolean isBuffering) {

    }

    @Override
    public void onSeekTo(int i) {
        Log.d(TAG, "onSeekTo: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, i);
    }


    // Player State change Listener methods

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading: ");
    }

    @Override
    public void onLoaded(String s) {
        Log.d(TAG, "onLoaded: ");
    }

    @Override
    public void onAdStarted() {
        Log.d(TAG, "onAdStarted: ");
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted: ");

        // length is taken once the video starts, in milliseconds; a play that follows a pause
        // sends no second STARTED.
        length = youTubePlayer.getDurationMillis();
        if (!isPaused)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    @Override
    public void onVideoEnded() {
        Log.d(TAG, "onVideoEnded: ");
        // The end is reported, then playbackCompleted passes it on to the inherited handling.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
        playbackCompleted();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        Log.d(TAG, "onError: ");
        // An error counts as a pause and sets isPaused, so the next onPlaying counts as a resume.
        isPaused = true;
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);

    }
}
