/*
 * Sends one usage event to a URL as a persisted job that needs the network and runs in its own
 * group. onRun parses the stored JSON text and hands a POST request to the app's event queue. It
 * returns as soon as the request is queued, so the HTTP result is only logged and never changes
 * the job's outcome. A JSONException from malformed event text is the only failure onRun can
 * throw, and shouldReRunOnThrowable cancels the job instead of retrying it.
 */
package com.pelnomex.messagingapp.utils.network;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.pelnomex.messagingapp.app.PelnomexApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SendUsageEventJob extends Job {

    private static final String TAG = SendUsageEventJob.class.getSimpleName();
    private static final int PRIORITY = 1;
    private static final String EVENT_GROUP = "EVENT_GROUP";
    private static final String HEADER_X_FORWARDED_FOR = "X-FORWARDED-FOR";
    private static final String HEADER_USER_AGENT = "user-agent";

    /**
     * Stored with the persisted job. eventData must be the text of a JSON object, or the
     * JSONObject constructor in onRun throws.
     */
    String url, eventData;


    public SendUsageEventJob(String url, String eventData) {
        super(new Params(PRIORITY).requireNetwork().persist()
                .groupBy(EVENT_GROUP));
        this.url = url;
        this.eventData = eventData;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded: " + eventData);
    }

    @Override
    public void onRun() throws JSONException {

        // new JSONObject(eventData) throws JSONException for text that is not a JSON object, and
        // that exception leaves onRun.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(eventData), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "Save Success: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Save failed: "+error.getLocalizedMessage() );
                error.printStackTrace();
            }
        });

        // The request is only queued here, so the job finishes before the POST completes.
        PelnomexApp.addEventRequest(request);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.d(TAG, "onCancel: ");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Log.d(TAG, "shouldReRunOnThrowable: ");
        // Any throwable cancels the job at once, so an event whose text fails to parse is dropped.
        return RetryConstraint.CANCEL;
    }
}
