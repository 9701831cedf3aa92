package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioRecordDialogFragment;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.File;

import static android.Manifest.permission.RECORD_AUDIO;

/**
 * Records a voice clip for its caller: the recorder dialog first, then a playback dialog to review
 * it. Done returns RESULT_OK with the file path in PARAM_AUDIO_RECORDED_PATH; any cancel returns
 * RESULT_CANCELED.
 */
public class AudioRecorderActivity extends PelnomexBaseActivity implements AudioRecordDialogFragment.RecordingListener,
        AudioPlaybackDialogFragment.PlaybackListener {
    private static final String TAG = AudioRecorderActivity.class.getSimpleName();
    private String recordingPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            recordingPath = savedInstanceState.getString("PARAM_AUDIO_RECORDED_PATH");
        } else {
            recordingPath = new File(getCacheDir(), "recording_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
            checkRecordPermission();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PARAM_AUDIO_RECORDED_PATH", recordingPath);
    }

    private void checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            showRecorder();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{RECORD_AUDIO}, 1004);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1004) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showRecorder();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
                // "never ask again": only the app settings can grant it now (request 1011)
                PelnomexUtils.showRecordDeniedDialog(this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onRecordingCancled();
                    }
                });
            } else {
                onRecordingCancled();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the app settings opened by the denied-permission dialog
        if (requestCode == 1011) {
            if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                showRecorder();
            else
                onRecordingCancled();
        }
    }

    private void showRecorder() {
        AudioRecordDialogFragment.newInstance(recordingPath, this)
                .show(getSupportFragmentManager(), AudioRecordDialogFragment.class.getSimpleName());
    }

    @Override
    public void onRecordingCompleted() {
        AudioPlaybackDialogFragment.newInstance(recordingPath, this, AudioPlaybackDialogFragment.PLAYBACK_TYPE.VOICE_RECORD_OVERVIEW)
                .show(getSupportFragmentManager(), AudioPlaybackDialogFragment.class.getSimpleName());
    }

    @Override
    public void onRecordingCancled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPlaybackDone() {
        Intent data = new Intent();
        data.putExtra("PARAM_AUDIO_RECORDED_PATH", recordingPath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPlaybackCancled() {
        onRecordingCancled();
    }
}
