/*
 * Loads and saves the current user's bookmarked conversation ids for one group. Both requests send
 * the group id as a query parameter and pass the user id to UrlBuilder.build. Loading turns the
 * returned JSON array into a list of ids and gives it, with the group id, to the listener. Saving
 * posts the ids as a JSON array and only logs the reply, and failures of either call are logged
 * without reaching the listener.
 */
package com.pelnomex.messagingapp.providers;

import android.util.Log;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BookmarkProvider {

  public interface BookmarksListener {
    public void onLoadBookmarksSuccess(String groupId, ArrayList<String> conversationIds);
  }

  /**
   * May be null, in which case loaded bookmarks are parsed and then dropped.
   */
  BookmarksListener bookmarksListener;

  public BookmarkProvider(BookmarksListener bookmarksListener) {
    this.bookmarksListener = bookmarksListener;
  }

  private static final String URL_PARAM_GROUP_ID = "groupId";

  private static final String TAG = "AppConfigProvider";

  /**
   * groupId is captured by the response handler and passed back with the ids, so one listener can
   * tell apart replies for different groups.
   */
  public void loadUserBookmarks(final String groupId) {
    ArrayList<Pair<String, String>> params = new ArrayList<>();
    params.add(new Pair<String, String>(URL_PARAM_GROUP_ID, groupId));

    String url = UrlBuilder.build(UrlBuilder.Resource.GET_USER_BOOKMARKS, params, PelnomexApp.userId());

    JsonArrayRequest bookmarkRequest = new JsonArrayRequest(Request.Method.GET,
        url, null, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        processBookmarksResponse(groupId, response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e("Bookmark", "Load failed: " + error.getLocalizedMessage());
        error.printStackTrace();
      }
    });

    PelnomexApp.addRequest(bookmarkRequest);
  }

  public void saveUserBookmark(final String groupId, ArrayList<String> conversationModelIds) {
    ArrayList<Pair<String, String>> params = new ArrayList<>();
    params.add(new Pair<String, String>(URL_PARAM_GROUP_ID, groupId));

    String url = UrlBuilder.build(
        UrlBuilder.Resource.SET_USER_BOOKMARKS, params, PelnomexApp.userId());

    // The ids are sent in list order as a JSON array of strings; an empty list posts [].
    JSONArray body = new JSONArray(conversationModelIds);

    JsonArrayRequest saveBookmarkRequest = new JsonArrayRequest(Request.Method.POST,
        url, body, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        Log.e("Bookmark", "Save Success: " + response.toString());
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e("Bookmark", "Save failed: " + error.getLocalizedMessage());
        error.printStackTrace();
      }
    });

    PelnomexApp.addRequest(saveBookmarkRequest);
  }

  /**
   * An element that getString rejects is skipped after its stack trace is printed, so the list may
   * be shorter than the reply. The listener is still called, and an empty reply yields an empty
   * list.
   */
  private void processBookmarksResponse(final String groupId, JSONArray response) {
    ArrayList<String> conversationIds = new ArrayList<>();
    for (int i = 0; i < response.length(); i++) {
      try {
        String conversationId = response.getString(i);
        conversationIds.add(conversationId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (bookmarksListener != null) {
      bookmarksListener.onLoadBookmarksSuccess(groupId, conversationIds);
    }
  }
}
