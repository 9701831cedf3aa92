/*
 * Downloads a voice note and stores it encrypted for offline playback, as a persisted background
 * job that needs the network. onRun asks GroupProvider to sign the note's URL. The signed URL is
 * then fetched as bytes on the app's voice-note request queue, and onResponse passes those bytes
 * to EncryptionUtils.enCrypt with the note's offline file path. onRun blocks on a latch until the
 * chain ends in one of the error callbacks or in onEncryptCompleted. It then rethrows any recorded
 * failure so that the job queue retries the run.
 */
package com.pelnomex.messagingapp.utils.network;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class DownloadVoiceNoteJob extends Job implements GroupProvider.SignedUrlResultListener, Response.Listener<byte[]>, Response.ErrorListener, EncryptionUtils.EncryptDecrypCompletedListener {

    private static final String TAG = DownloadVoiceNoteJob.class.getSimpleName();
    private static final int PRIORITY = 1;
    private static final String DOWNLOAD_VOICE_NOTE_GROUP = "DOWNLOAD_VOICE_NOTE_GROUP";

    private OfflineVoiceNote voiceNoteMeta;
    // Set for each run: counted down when the chain of callbacks ends, with the failure if any.
    private transient CountDownLatch mDone;
    private transient Throwable mError;

    public DownloadVoiceNoteJob(OfflineVoiceNote offlineVoiceNote) {
        // The job needs a network connection and is persisted so it survives a restart. It is
        // tagged and made single-instance by the note id, and it shares a group with the other
        // voice-note downloads, so the queue runs them one after another.
        super(new Params(PRIORITY).requireNetwork().addTags(offlineVoiceNote.getId()).singleInstanceBy(offlineVoiceNote.getId())
        .groupBy(DOWNLOAD_VOICE_NOTE_GROUP).persist());
        voiceNoteMeta = offlineVoiceNote;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded: ");
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "onRun: ");
        // Signing, download and encryption continue in the callbacks below; onRun waits for them,
        // so that a failure is thrown to shouldReRunOnThrowable and the job is run again.
        mDone = new CountDownLatch(1);
        // Clears the failure left by an earlier run, so a retry that succeeds does not throw the
        // old error.
        mError = null;
        new GroupProvider()
                .setSignedUrlResultListener(this)
                .signUrl(voiceNoteMeta.getUrl(), null);
        // Blocks the job thread, with no timeout, until onSignedUrlError, onErrorResponse or
        // onEncryptCompleted counts the latch down.
        mDone.await();
        if (mError != null)
            throw mError;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.d(TAG, "onCancel: ");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable leads to another run with exponential backoff. The arguments are
        // constants and do not depend on runCount.
        return RetryConstraint.createExponentialBackoff(3, 0);
    }

    @Override
    public void onSignedUrlSuccess(String url) {
        Log.d(TAG, "onSignedUrlSuccess: ");
        // This job is both the success and the error listener, so the download ends in onResponse
        // or in onErrorResponse.
        ByteArrayRequest req = new ByteArrayRequest(url, this, this, null);
        PelnomexApp.getInstance().getVoiceNoteReqQueue().add(req);
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        Log.d(TAG, "onSignedUrlError: ");
        // Records the failure before counting down, so onRun sees it when the latch releases.
        mError = error;
        mDone.countDown();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse: ", error);
        mError = error;
        mDone.countDown();
    }

    @Override
    public void onResponse(byte[] response) {
        // Does not count down here: the latch stays closed until the encryption callback reports
        // whether the file was written.
        EncryptionUtils.enCrypt(
                new ByteArrayInputStream(response), PelnomexUtils.offlineVoiceNoteFilePath(getApplicationContext(), voiceNoteMeta.getId()), this);
    }

    @Override
    public void onEncryptCompleted(boolean success, String inputFilePath, String outputFilePath) {
        Log.d(TAG, "onEncryptCompleted: " + success);
        // Turns an encryption failure into an IOException, so that onRun throws it and the job is
        // retried.
        if (!success)
            mError = new IOException("Voice note not stored: " + inputFilePath);
        mDone.countDown();

    }

    @Override
    public void onDecryptCompleted(boolean success, String inputFilePath, String outputFilePath) {
        // Only encryption is started by this job, so this callback just logs.
        Log.d(TAG, "onDecryptCompleted: ");
    }
}
