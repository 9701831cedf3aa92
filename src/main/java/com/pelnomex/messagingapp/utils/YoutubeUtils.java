/*
 * Finds a direct download URL for a video by requesting the get_video_info endpoint for its id and
 * parsing the form-encoded reply. createURL builds the request URI, and getYtDownloadUrl queues a
 * Volley StringRequest through PelnomexApp.addRequest. The result reaches the caller only through
 * the listener, on either the success path or the error path. Parsing takes the
 * url_encoded_fmt_stream_map value, splits it into stream entries and reads url, sig and itag from
 * each entry.
 */
package com.pelnomex.messagingapp.utils;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

// Helper class to get the download URL for Youtube videos
public class YoutubeUtils {
    private static final String TAG = "YoutubeUtils";

    private static final String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13";
    private static final String scheme = "https";
    private static final String host = "www.youtube.com";
    /**
     * This is the itag value of the stream entry at which the parser stops.
     */
    private static final String format = "18";

    public interface GetYtDownloadUrlListener {
        void onGetYtDownloadUrlCompleted(String ytDownloadUrl);
    }

    /**
     * Calls listener exactly once, with a download URL or null. With a null listener the result is
     * dropped. Null comes from a network error or from no url in the response.
     */
    public static void getYtDownloadUrl(String ytVideoId, final GetYtDownloadUrlListener listener) {
        StringRequest strRequest = new StringRequest(Request.Method.GET, createURL(ytVideoId).toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Scanner topScanner = new Scanner(response);
                        List<NameValuePair> params = new ArrayList<>();
                        // The reply is a query string. parse splits it on '&' and '=' into
                        // URL-decoded name/value pairs, so the stream map value still holds
                        // entries that are encoded once more.
                        URLEncodedUtils.parse(params, topScanner, "UTF-8");
                        String videoUrl = "", signature = "";
                        for (NameValuePair keyVal : params) {
                            if (keyVal.getName().equals("url_encoded_fmt_stream_map")) {
                                // Entries are separated by commas. Each entry is itself a query
                                // string and is decoded again by the inner parse.
                                String[] encodedUrls = keyVal.getValue().split(",");
                                boolean isFormatCorrect = false;
                                // videoUrl and signature are overwritten by every entry that is
                                // read. When no entry has itag 18, the values therefore come from
                                // the last entry.
                                for (String encodedUrl : encodedUrls) {
                                    Scanner scanner = new Scanner(encodedUrl);
                                    List<NameValuePair> encodedParams = new ArrayList<NameValuePair>();
                                    URLEncodedUtils.parse(encodedParams, scanner, "UTF-8");

                                    for (NameValuePair pair : encodedParams) {
                                        if (pair.getName().equals("url")) {
                                            videoUrl = pair.getValue();
                                        } else if (pair.getName().equals("sig")) {
                                            signature = pair.getValue();
                                        } else if (pair.getName().equals("itag") && pair.getValue().equals(format)) {
                                            isFormatCorrect = true;
                                        }
                                    }
                                    // The flag is checked only after all pairs of an entry are
                                    // read, so the order of url, sig and itag within an entry does
                                    // not matter.
                                    if (isFormatCorrect) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (listener != null) {
                            String downloadUrl = null;
                            if (!TextUtils.isEmpty(videoUrl)) {
                                // The url value was already decoded by parse, so it is used as it
                                // is. An empty signature still yields a trailing "&signature=".
                                downloadUrl = videoUrl + "&signature=" + signature;
                                listener.onGetYtDownloadUrlCompleted(downloadUrl);
                            } else {
                                listener.onGetYtDownloadUrlCompleted(null);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors report null in the same way as a reply with no
                        // url, so callers cannot tell them apart.
                        if (listener != null) {
                            listener.onGetYtDownloadUrlCompleted(null);
                        }
                    }
                });
        PelnomexApp.addRequest(strRequest);
    }


    private static URI createURL(String videoId) {

        String parameters = "video_id=" + videoId;

        URI uri = null;
        try {
            // The multi-argument URI constructor quotes characters that are not legal in a query,
            // and the null fragment adds none. For id abc, the result is the https scheme, the
            // host constant, path /get_video_info and query video_id=abc.
            uri = new URI(scheme, host, "/get_video_info", parameters, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private static Map<String, String> convertKeyValues(String vars) {

        String[] keyValues = vars.split("&|=");

        Map<String, String> dict = new HashMap<String, String>();

        for (int i = 0; i < keyValues.length - 1; i = i + 2) {
            dict.put(keyValues[i], keyValues[i + 1]);
        }

        return dict;
    }
}
