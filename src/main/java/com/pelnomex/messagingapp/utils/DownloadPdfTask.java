package com.pelnomex.messagingapp.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a (signed) pdf URL into a local file in the background. The listener is called on
 * the main thread.
 */
public class DownloadPdfTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DownloadPdfTask";

    private final String url;
    private final String destPath;
    private final DownloadPdfListener listener;

    public interface DownloadPdfListener {
        void onDownloadSuccess();

        void onDownloadFailed();
    }

    public DownloadPdfTask(String url, String destPath, DownloadPdfListener listener) {
        this.url = url;
        this.destPath = destPath;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destPath);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: " + url, e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess)
            listener.onDownloadSuccess();
        else
            listener.onDownloadFailed();
    }
}
