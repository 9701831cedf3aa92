package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays an audio resource after its URL is signed. Elapsed time is counted by a one-second handler
 * tick, and playback steps are reported as usage events.
 */
public class LPAudioFragment extends LuContentFragment implements View.OnClickListener {

    private static final String PARAM_DATA_SOURCE_PATH = "datasource_path";

    /**
     * Milliseconds; shown as mm:ss and also used as seek bar progress, whose max is the duration
     * in ms.
     */
    private int elapsedTime = 0;

    private Handler     mHandler;
    private MediaPlayer mMediaPlayer;
    private boolean isStarted   = false; // this will be set to true when the playback starts, playback timer starts ticking from this point
    private boolean isPaused    = false; // this will be set to true if user leaves the player screen in between playback (only if playback starts)

    ImageButton btnPlayPause;
    ProgressBar progressBar;
    TextView    tvElapsedTime;

    AppCompatSeekBar seekBar;

    private String contentUrl = "";

    /**
     * Retrying from the network alert requests a new signed URL.
     */
    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            signAudioUrl();
        }
    };

    public LPAudioFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // Starts as the unsigned URL; onSignedUrlSuccess replaces it with the signed one.
        contentUrl = getArguments().getString("PARAM_CONTENT_URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lpaudio, container, false);

        btnPlayPause = view.findViewById(R.id.btn_play_pause);
        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);

        seekBar = view.findViewById(R.id.seek_bar);
        // Stays disabled until onPrepared, because seeking needs a prepared player.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        progressBar = view.findViewById(R.id.progress_bar);

        signAudioUrl();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the visible page pauses; when the activity is finishing nothing is paused here and
        // onDestroy releases the player.
        if (getUserVisibleHint() && !getActivity().isFinishing()) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // pausing the playback whenever user moves away
                pausePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
                // Marks playback interrupted by leaving, so onResume resumes only then, not after
                // a manual pause.
                isPaused = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // checking if there was a playback in progress
        if (getUserVisibleHint() && isPaused) {
            // playback was paused in the middle while user was on player screen, if there is no inactivity dialog open, resume playback
            if (!isInactivityDialogShowing) {
                resumePlayback();
            }
            isPaused = false;
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onDestroy() {
        // The timer is removed first so a pending tick cannot touch the released player.
        // IllegalStateException from reset or release is caught and logged.
        mHandler.removeCallbacks(playbackTimerRunnable);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    // get the signed url for the audio
    void signAudioUrl() {
        // refId comes from the base class; the result arrives in onSignedUrlSuccess or
        // onSignedUrlError.
        new GroupProvider().setSignedUrlResultListener(this).signUrl(contentUrl, refId);
    }

    @Override
    public void onSignedUrlSuccess(final String audioUrl) {
        // The screen may have been left while the url was signed; no player is made for it then.
        if (getView() == null)
            return;
        this.contentUrl = audioUrl;
        prepareMediaPlayer();
    }

    @Override
    public void onSignedUrlError(final VolleyError volleyError) {
        volleyError.printStackTrace();
        // A "Device Offline" message, in any case, shows the offline alert; any other error offers
        // a retry.
        if (volleyError.getMessage() != null && volleyError.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        // start/pause playback
        playPauseRecording();
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            progressBar.setVisibility(View.INVISIBLE);
            btnPlayPause.setVisibility(View.VISIBLE);
            btnPlayPause.setOnClickListener(LPAudioFragment.this);

            seekBar.setEnabled(true);
            int duration = mMediaPlayer.getDuration();
            seekBar.setMax(duration);

            // Before playback the label shows the total length, e.g. 185000 ms gives "03:05"; the
            // seek bar is left at 0.
            elapsedTime = duration;
            updateProgressView(false);

            // Autoplays; the first call goes through the not-started branch, which resets
            // elapsedTime to the current position.
            playPauseRecording(); // start the playback once prepared
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) { // on completion we reset everything, ready to start playback over again
            // Rewinds and clears isStarted, so the next click sends STARTED again.
            resetPlayback();
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
        }
    };

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // update the elapsed time when user manually changes the progress from the seek bar
            if (fromUser && mMediaPlayer != null) {
                // While dragging only the label follows the thumb; the player seeks once the touch
                // ends.
                elapsedTime = seekBar.getProgress();
                updateProgressView(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mMediaPlayer != null) {
                int position = seekBar.getProgress();
                // elapsedTime is synced so the next tick counts on from the new position.
                mMediaPlayer.seekTo(position);
                elapsedTime = position;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, position);
            }
        }
    };

    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Time advances by ticks, not read from the player. The chain re-posts only while
                // playing, so a tick after pause or completion ends it.
                elapsedTime = elapsedTime + 1000;
                mHandler.postDelayed(playbackTimerRunnable, 1000);

                updateProgressView(true);
            }
        }
    };

    private void prepareMediaPlayer() {
        try {
            // Listeners are set before prepareAsync so onPrepared is not missed. After an
            // IOException the play button stays hidden, since only onPrepared shows it. A player
            // from an earlier signing is released first, with its timer.
            if (mMediaPlayer != null) {
                mHandler.removeCallbacks(playbackTimerRunnable);
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(contentUrl);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync(); // async call, returns immediately
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // play/pause playback, start playback timer
    private void playPauseRecording() {
        // isStarted separates the first start, which sends STARTED, from later play/pause toggles.
        if (isStarted) { // check if playback has ever started
            if (mMediaPlayer.isPlaying()) {
                pausePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            } else {
                resumePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
            }
        } else { // start the playback
            isStarted = true;
            elapsedTime = mMediaPlayer.getCurrentPosition();
            resumePlayback();
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }
    }

    // start the playback and timer
    private void resumePlayback() {
        // begin playback
        mMediaPlayer.start();
        // start the timer
        mHandler.postDelayed(playbackTimerRunnable, 1000);

        // The first tick comes one second after start. pausePlayback removes pending ticks, so
        // resuming does not stack two chains.
        btnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    // pause the playback and timer
    private void pausePlayback() {
        // pause playback
        mMediaPlayer.pause();
        // stop the timer
        mHandler.removeCallbacks(playbackTimerRunnable);

        btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    // reset the playback
    void resetPlayback() {
        // Stops the timer before rewinding so no tick adds to the reset time.
        pausePlayback();
        // seek to beginning of playback
        mMediaPlayer.seekTo(0);
        isStarted = false;
        elapsedTime = 0;
        // Passing true moves the seek bar back to 0 too.
        updateProgressView(true);
    }

    // update elapsed time view
    private void updateProgressView(final boolean updateSeekBar) {
        // Example: 125000 ms gives 2 minutes and 5 seconds, "02:05". Minutes do not wrap at an
        // hour, so 3600000 ms shows "60:00".
        int seconds = (elapsedTime / 1000) % 60;
        int minutes = elapsedTime / (1000 * 60);
        tvElapsedTime.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

        // False while the user drags or right after prepare, so the bar is not moved under the
        // thumb.
        if (updateSeekBar) {
            seekBar.setProgress(elapsedTime);
        }
    }

}
