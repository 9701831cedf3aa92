package com.pelnomex.messagingapp.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so several short tasks do not wait for each other
 * on the serial default executor.
 */
public class AsyncTaskCompat {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
