/*
 * Plays one audio clip in a dialog, with play/pause, a seek bar and a minutes:seconds label.
 * Voice-record mode prepares the player straight from the given path. Voice-note mode first asks
 * GroupProvider for a signed URL and prepares the player when that URL arrives. The elapsed time
 * is counted by a handler tick once a second, not read from the player. Done and cancel, including
 * a back-press cancel, are reported to an optional PlaybackListener.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.IOException;
import java.util.Locale;

public class AudioPlaybackDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, GroupProvider.SignedUrlResultListener {
    private static final String PARAM_DATA_SOURCE_PATH = "datasource_path";
    /**
     * Stores the PLAYBACK_TYPE value, whatever the key's name says.
     */
    private static final String PARAM_PLAYBACK_TYPE = "isLocal";
    Button btnDone;
    Button btnCancel;
    ImageButton btnPlayPause;
    TextView tvElapsedTime;
    AppCompatSeekBar seekBar;
    ProgressBar progressBar;

    /**
     * Milliseconds; the label and the seek bar both derive from this value.
     */
    private int elapsedTime = 0;
    /**
     * False until the first play after a reset, so the first press reads the player's position
     * before starting.
     */
    private boolean isStarted = false;
    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private String datasourcePath = "";
    private PLAYBACK_TYPE type;
    private PlaybackListener playbackListener;

    public static AudioPlaybackDialogFragment newInstance(String dataSourcePath, PlaybackListener playbackListener, PLAYBACK_TYPE type) {
        Bundle args = new Bundle();
        args.putString(PARAM_DATA_SOURCE_PATH, dataSourcePath);
        args.putSerializable(PARAM_PLAYBACK_TYPE, type);
        AudioPlaybackDialogFragment fragment = new AudioPlaybackDialogFragment();
        fragment.setArguments(args);
        // The listener is kept only in this field, not in the arguments, so every call to it
        // checks for null.
        fragment.playbackListener = playbackListener;
        return fragment;
    }

    public AudioPlaybackDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Created in onCreate, so the handler and its ticks run on the main thread and can touch
        // views.
        mHandler = new Handler();
        datasourcePath = getArguments().getString(PARAM_DATA_SOURCE_PATH);
        type = (PLAYBACK_TYPE) getArguments().getSerializable(PARAM_PLAYBACK_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_playback, container, false);
        btnDone = view.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnPlayPause = view.findViewById(R.id.btn_play_pause);
        btnPlayPause.setOnClickListener(this);
        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);
        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        progressBar = view.findViewById(R.id.progress_bar);

        // Voice-record mode can prepare at once; voice-note mode must wait for onSignedUrlSuccess.
        if (type == PLAYBACK_TYPE.VOICE_RECORD_OVERVIEW) {
            prepareMediaPlayer();
        } else if (type == PLAYBACK_TYPE.PDF_VOICE_NOTE){
            new GroupProvider().setSignedUrlResultListener(this).signUrl(datasourcePath, null);

            // Non-admins lose the done button; for admins it is relabelled to change the audio.
            if (!PelnomexApp.userModel().isAdmin()) {
                btnDone.setVisibility(View.GONE);
            } else
                btnDone.setText(R.string.change_audio);
        }

        return view;
    }

    @Override
    public void onSignedUrlSuccess(String url) {
        // The signed URL replaces the stored path before the player is built from it.
        datasourcePath = url;
        prepareMediaPlayer();
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        // Nothing can play: the spinner goes and the user is told. An admin can still change the
        // audio.
        progressBar.setVisibility(View.INVISIBLE);
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed before the player is released, so no tick runs against a
        // released player.
        mHandler.removeCallbacks(playbackTimerRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A back-press cancel is handled like the cancel button: playback resets and the
            // listener is told.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    resetPlayback();
                    if (playbackListener != null)
                        playbackListener.onPlaybackCancled();
                }
            });
            // A touch outside the dialog does not cancel it, so only the buttons or the back key
            // close it.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                // Done does not reset playback; onPause stops it and onDestroy releases the
                // player.
                dismiss();
                if (playbackListener != null)
                    playbackListener.onPlaybackDone();
                break;
            case R.id.btn_cancel:
                resetPlayback();
                dismiss();
                if (playbackListener != null)
                    playbackListener.onPlaybackCancled();
                break;
            case R.id.btn_play_pause:
                playPauseRecording();
                break;
        }
    }

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count here. The label follows the thumb, and the real seek waits for
            // onStopTrackingTouch. Example: dragging to 75000 shows 01:15.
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
            // A voice note has no player until its signed URL arrives.
            if (mMediaPlayer != null)
                mMediaPlayer.seekTo(seekBar.getProgress());
            elapsedTime = seekBar.getProgress();
        }
    };

    /**
     * Creates a new player on each call, releasing the one before. prepareAsync returns at once,
     * and onPrepared runs later. An IOException from setDataSource is only logged, so no player
     * gets prepared.
     */
    private void prepareMediaPlayer() {
        try {
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setDataSource(datasourcePath);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            progressBar.setVisibility(View.INVISIBLE);
            btnPlayPause.setVisibility(View.VISIBLE);
            // Reading the length from mMediaPlayer works because each prepare builds a new player
            // and stores it in that field.
            int totalMillis = mMediaPlayer.getDuration();
            seekBar.setMax(totalMillis);
            // Before play, the label shows the clip's length, e.g. 125000 ms shows 02:05; the seek
            // bar's thumb is not moved.
            elapsedTime = totalMillis;
            updateProgressView(false);
        }
    };

    /**
     * Needs a prepared player: mMediaPlayer is dereferenced here without a null check.
     */
    private void playPauseRecording() {
        if (isStarted) {
            if (mMediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        } else {
            isStarted = true;
            // Replaces the clip length shown after prepare with the real start point, which is 0
            // or wherever a drag already sought to.
            elapsedTime = mMediaPlayer.getCurrentPosition();
            resumePlayback();
        }
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // After the clip ends, the label and thumb return to zero and a new player is
            // prepared, so the clip can be played again.
            resetPlayback();
            prepareMediaPlayer();
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Only the detail code is inspected, and codes not listed are not logged. Returning
            // true marks the error as handled, so MediaPlayer does not call the completion
            // listener for it.
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("MediaPlayerError", "onError: Unsupported");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("MediaPlayerError", "onError: Mallformed");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("MediaPlayerError", "onError: Timeout");
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("MediaPlayerError", "onError: IO");
                    break;
            }
            return true;
        }
    };

    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Each tick adds a fixed second and schedules the next, and stops rescheduling
                // once the player is no longer playing.
                elapsedTime += 1000;
                mHandler.postDelayed(playbackTimerRunnable, 1000);
                updateProgressView(true);
            }
        }
    };

    private void resumePlayback() {
        mMediaPlayer.start();
        // The first tick fires one second after start, matching the one-second step it adds.
        mHandler.postDelayed(playbackTimerRunnable, 1000);
        btnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    private void pausePlayback() {
        // The player only exists once a data source is available, and only a playing one can be
        // paused; pausing a prepared player would put it in its error state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        // Removing the tick stops the label and the seek bar from advancing while paused.
        mHandler.removeCallbacks(playbackTimerRunnable);
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    void resetPlayback() {
        pausePlayback();
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo(0);
        isStarted = false;
        elapsedTime = 0;
        // Passing true also moves the seek bar back to zero.
        updateProgressView(true);
    }

    private void updateProgressView(boolean fromLoop) {
        // This local copy, in whole seconds, hides the millisecond field. Example: 125400 ms gives
        // 125 s, shown as 02:05. Minutes do not wrap at 60, so 3725 s shows 62:05.
        int elapsedTime = this.elapsedTime / 1000;
        int elapsedSeconds = elapsedTime % 60;
        int elapsedMinutes = elapsedTime / 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(), "%02d:%02d", elapsedMinutes, elapsedSeconds));
        // Skipped during user drags, which already set the thumb themselves.
        if (fromLoop)
            seekBar.setProgress(this.elapsedTime);
    }

    public enum PLAYBACK_TYPE {
        PDF_VOICE_NOTE, VOICE_RECORD_OVERVIEW
    }

    /**
     * Callbacks for the two ways the dialog closes; both are optional for the caller.
     */
    public interface PlaybackListener {
        public void onPlaybackDone();
        public void onPlaybackCancled();
    }
}
