/*
 * Records microphone audio into an MPEG-4/AAC file at the path passed in the arguments, inside a
 * dialog with no title. Pressing Record swaps Record and Cancel for a disabled Stop and starts the
 * recorder. A one-second handler tick then moves the elapsed and remaining counters, refreshes the
 * labels and progress bar, enables Stop after the first tick, and ends the recording on its own at
 * fifteen minutes. Cancel, Stop, dialog cancel, the time limit and onDestroy all tear down through
 * stopRecording, whose flag decides whether completion is reported to the listener.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;

import java.io.IOException;
import java.util.Locale;

public class AudioRecordDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener{

    Button btnRecord;
    Button btnCancel;
    Button btnStop;
    TextView tvElapsedTime;
    TextView tvRemainingTime;
    ProgressBar progressBar;

    /**
     * Bundle key under which newInstance stores the output file path and onCreate reads it back.
     */
    private static final String PARAM_RECORDING_PATH = "recording_path";

    private static final String TIME_FORMAT = "%02d:%02d";

    private static final int RECORDING_TIMER_DELAY = 1000;
    /**
     * Counters and limit are in milliseconds, so the limit is 900,000 and is reached after 900
     * ticks of RECORDING_TIMER_DELAY.
     */
    private static final int MAX_RECORD_TIME = 1000 * 60 * 15; // 15 min

    private Handler mHandler;

    /**
     * Each tick moves both counters by the same step, so elapsedTime + remainingTime stays equal
     * to MAX_RECORD_TIME.
     */
    private int remainingTime = MAX_RECORD_TIME, elapsedTime = 0;

    private MediaRecorder mMediaRecorder = null;
    /**
     * Gates the timer runnable: once stopRecording clears it, the tick already queued does nothing
     * and does not post itself again, which ends the chain.
     */
    private boolean isRecording = false;
    private String recordingPath = "";

    public interface RecordingListener {
        void onRecordingCompleted();
        void onRecordingCancled();
    }

    /**
     * Set only by newInstance and kept outside the arguments Bundle, so it can be null; every use
     * checks for that.
     */
    private RecordingListener recordingListener;

    public static AudioRecordDialogFragment newInstance(String recordingPath, RecordingListener listener){
        Bundle args = new Bundle();
        args.putString(PARAM_RECORDING_PATH, recordingPath);
        AudioRecordDialogFragment fragment = new AudioRecordDialogFragment();
        fragment.setArguments(args);
        fragment.recordingListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
        // Created on the thread running onCreate, the main thread, so the timer ticks run there
        // and may touch the views directly.
        mHandler = new Handler();
        // Needs the arguments set by newInstance; a fragment built any other way has none.
        recordingPath = getArguments().getString(PARAM_RECORDING_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_recorder, container,false);
        btnRecord = view.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(this);

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        btnStop = view.findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(this);

        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);
        tvRemainingTime = view.findViewById(R.id.tv_remaining_time);
        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Making width of dialog full screen width
        if (getDialog() != null){
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A back press cancels the dialog: the recording is stopped without reporting
            // completion, and cancellation is reported instead.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stopRecording(false);
                    if(recordingListener != null){
                        recordingListener.onRecordingCancled();
                    }
                }
            });
            // With outside touches ignored, only back, Cancel, Stop or the time limit end a
            // recording.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Cancel reports cancellation itself; dismiss() does not run the dialog's cancel listener,
        // so the report is not sent twice.
        if (id == R.id.btn_cancel) {
            stopRecording(false);
            if(recordingListener != null)
                recordingListener.onRecordingCancled();
            dismiss();
        } else if (id == R.id.btn_record) {
            btnRecord.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            // Stop stays disabled until the first timer tick enables it, so at least about one
            // second is captured before the user can stop.
            btnStop.setEnabled(false);
            startRecroding();
        } else if (id == R.id.btn_stop) {
            // Completion is reported here. The stopRecording call in onDestroy that follows the
            // dismiss finds the recorder null and does nothing.
            stopRecording(true);
            dismiss();
        }
    }

    private void startRecroding(){
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: the source first, then the output format, and only
        // after that the file and encoder, all before prepare().
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(recordingPath);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording = true;

            // The first tick comes one second after recording starts.
            mHandler.postDelayed(recordingTimerRunnable, RECORDING_TIMER_DELAY);
        } catch (IOException | RuntimeException e){
            // Nothing records (e.g. the path is not writable or the microphone is busy): the
            // recorder is freed and Record and Cancel come back.
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            btnRecord.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // A recording still running when the dialog goes (e.g. on rotation) is stopped and the
        // microphone freed; the timer's next tick then does nothing.
        stopRecording(false);
        super.onDestroy();
    }

    private void stopRecording(boolean fireListener){
        // The null check lets this run safely when recording never started or has already been
        // stopped; only the call that stops a recording reports it completed.
        if(mMediaRecorder != null){
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no data was captured yet, e.g. on back right after start.
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Clearing the flag is what lets the pending timer tick end the chain.
            isRecording = false;
            if(recordingListener != null && fireListener)
                recordingListener.onRecordingCompleted();
        }
    }

    private Runnable recordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(isRecording){
                // Example: after three ticks elapsedTime is 3000 and remainingTime is 897,000,
                // which show as "00:03" and "14:57".
                elapsedTime += RECORDING_TIMER_DELAY;
                remainingTime -= RECORDING_TIMER_DELAY;

                // The repost comes before the limit check. The tick after an automatic stop
                // therefore still runs, sees isRecording false and stops the chain.
                mHandler.postDelayed(recordingTimerRunnable, RECORDING_TIMER_DELAY);
                updateTimeViews();
                // At 900,000 ms the recording is stopped and completion reported, but the dialog
                // itself stays open.
                if(elapsedTime >= MAX_RECORD_TIME) {
                    stopRecording(true);
                }
                if(elapsedTime >= 1000)
                    btnStop.setEnabled(true);
            }
        }
    };

    private void updateTimeViews(){
        // Whole seconds only, split into minutes and seconds: 75,000 ms gives 75 s, so "01:15";
        // 825,000 ms gives "13:45".
        int min = elapsedTime / 1000 / 60;
        int sec = elapsedTime / 1000 % 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(), TIME_FORMAT, min, sec));

        min = remainingTime / 1000 / 60;
        sec = remainingTime / 1000 % 60;
        tvRemainingTime.setText(String.format(Locale.getDefault(), TIME_FORMAT, min, sec));

        progressBar.setProgress(elapsedTime);
    }
}
