/*
 * Makes the attendance calls to the server: listing a group's slots, reading who is recorded for a
 * date and slot, and submitting or updating attendance. Slot loading is a chain of two requests.
 * The first returns the group's slot ids, and its handler passes them to loadSlotsMeta, which
 * fetches all their meta in one call and reports SlotMeta objects in id order. No method checks
 * connectivity, and every outcome goes to the single listener given to the constructor.
 */
package com.pelnomex.messagingapp.providers;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.attendance.SlotMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceProvider {

  private static final String PARAM_N_IDS = "nids";
  private static final String PARAM_GROUP_IDS = "groupIds";
  private static final String PARAM_GROUP_ID = "groupId";
  private static final String PARAM_DATE_ID = "dateId";
  private static final String PARAM_SLOT_ID = "slotId";
  private static final String PARAM_CLIENT_TIME = "clientTime";
  private static final String PARAM_PRESENT_USERS = "presentUsers";
  private static final String PARAM_ABSENT_USERS = "absentUsers";
  private static final String JSON_KEY_STATUS = "status";
  private static final String JSON_KEY_SLOTS = "slots";
  private static final String JSON_KEY_META = "meta";
  private static final String JSON_KEY_DATA = "data";
  private static final String RESP_STATUS_SUCCESS = "SUCCESS";

  /**
   * Required: every handler calls it without a null check.
   */
  private AttendanceApiResultListener attendanceApiResultListener;

  public AttendanceProvider(AttendanceApiResultListener attendanceApiResultListener) {
    this.attendanceApiResultListener = attendanceApiResultListener;
  }

  /**
   * The reply is keyed by group id, and the group's "slots" array holds slot ids. Example: for
   * groupId "g1" and a reply {"g1":{"slots":["s1","s2"]}}, loadSlotsMeta receives [s1, s2]. A
   * missing group or "slots" key reports onLoadSlotsError, and the second request is never sent.
   */
  public void loadSlots(String groupId) {
    ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
    uriParams.add(new Pair<>(PARAM_GROUP_IDS, groupId));

    String loadSlotsInfoUrl = UrlBuilder.build(UrlBuilder.Resource.LOAD_SLOTS, uriParams);
    JsonObjectRequest loadSlotsRequest = new JsonObjectRequest(Request.Method.GET, loadSlotsInfoUrl,
        new JSONObject(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          JSONArray slotsJson = response.getJSONObject(groupId).getJSONArray(JSON_KEY_SLOTS);
          ArrayList<String> slotsList = new ArrayList<>();
          for (int i = 0; i < slotsJson.length(); i++) {
            slotsList.add(slotsJson.getString(i));
          }
          loadSlotsMeta(slotsList);
        } catch (JSONException e) {
          e.printStackTrace();
          attendanceApiResultListener.onLoadSlotsError(new VolleyError(e));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        attendanceApiResultListener.onLoadSlotsError(error);
      }
    });

    PelnomexApp.addRequest(loadSlotsRequest);
  }

  /**
   * Joins the ids with commas into one nids parameter, so [s1, s2] is sent as "s1,s2". The reply
   * is keyed by slot id, and each entry's "meta" object becomes one SlotMeta, added in slotsList
   * order. If any id or meta is missing, no slots are reported and the error callback fires. An
   * empty list still sends a request, with an empty nids value.
   */
  private void loadSlotsMeta(final ArrayList<String> slotsList) throws JSONException {
    ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
    uriParams.add(new Pair<>(PARAM_N_IDS, TextUtils.join(",", slotsList)));

    String loadSlotsInfoUrl = UrlBuilder.build(UrlBuilder.Resource.LOAD_SLOTS_META, uriParams);
    JsonObjectRequest loadSlotMetaJsonRequest = new JsonObjectRequest(Request.Method.GET, loadSlotsInfoUrl,
        new JSONObject(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        ArrayList<SlotMeta> slots = new ArrayList<>();
        try {
          for (String id : slotsList) {
            SlotMeta attendanceObject = SlotMeta.fromJson(response.getJSONObject(id).getJSONObject(JSON_KEY_META));
            slots.add(attendanceObject);
          }
          attendanceApiResultListener.onLoadSlotsSuccess(slots);
        } catch (JSONException e) {
          e.printStackTrace();
          attendanceApiResultListener.onLoadSlotsError(new VolleyError(e));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        attendanceApiResultListener.onLoadSlotsError(error);
      }
    });

    PelnomexApp.addRequest(loadSlotMetaJsonRequest);
  }

  /**
   * Each top-level key of the reply is taken as a user id, and the values are ignored. The keys
   * are reported through onLoadAttendanceSuccess, whose parameter names them absent users; an
   * empty reply gives an empty list.
   */
  public void loadAttendance(String dateId, String groupId, String slotId) {
    ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
    uriParams.add(new Pair<>(PARAM_DATE_ID, dateId));
    uriParams.add(new Pair<>(PARAM_GROUP_ID, groupId));
    uriParams.add(new Pair<>(PARAM_SLOT_ID, slotId));

    String loadUsersAttendanceUrl = UrlBuilder.build(UrlBuilder.Resource.LOAD_ATTENDANCE, uriParams);
    JsonObjectRequest loadAttendanceRequest = new JsonObjectRequest(Request.Method.GET, loadUsersAttendanceUrl,
        new JSONObject(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        ArrayList<String> absentUsers = new ArrayList<>();
        Iterator<String> userIds = response.keys();
        while (userIds.hasNext()) {
          absentUsers.add(userIds.next());
        }
        attendanceApiResultListener.onLoadAttendanceSuccess(absentUsers);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        attendanceApiResultListener.onLoadAttendanceError(error);
      }
    });

    PelnomexApp.addRequest(loadAttendanceRequest);
  }

  /**
   * Posts both user lists for one group, date and slot. A first submission (isUpdate false) goes
   * to SUBMIT_ATTENDANCE with a clientTime stamp, while an update goes to UPDATE_ATTENDANCE
   * without one. If building the body throws, the request is still sent with the fields added so
   * far.
   */
  public void submitAttendance(final boolean isUpdate, String dateId, String groupId, String slotId,
                               ArrayList<String> presentUsers, ArrayList<String> absentUsers) {
    JSONObject param = new JSONObject();
    try {
      param.put(PARAM_GROUP_ID, groupId);
      param.put(PARAM_DATE_ID, dateId);
      param.put(PARAM_SLOT_ID, slotId);
      param.put(PARAM_PRESENT_USERS, new JSONArray(presentUsers));
      param.put(PARAM_ABSENT_USERS, new JSONArray(absentUsers));
      if (!isUpdate)
        param.put(PARAM_CLIENT_TIME, PelnomexUtils.currentTimeStamp());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String saveAttendanceUrl = UrlBuilder.build(isUpdate
        ? UrlBuilder.Resource.UPDATE_ATTENDANCE :
        UrlBuilder.Resource.SUBMIT_ATTENDANCE);
    JsonObjectRequest saveAttendanceRequest = new JsonObjectRequest(Request.Method.POST, saveAttendanceUrl, param,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              // Only a "status" of exactly "SUCCESS" counts. On an update, the keys of the reply's
              // "data" object are reported through onLoadAttendanceSuccess, the same way a fresh
              // load would report them; a first submission only signals onSubmitAttendanceSuccess.
              if (response.getString(JSON_KEY_STATUS).equals(RESP_STATUS_SUCCESS)) {
                if (isUpdate) {
                  ArrayList<String> absentUsers = new ArrayList<>();
                  Iterator<String> userIds = response.getJSONObject(JSON_KEY_DATA).keys();
                  while (userIds.hasNext()) {
                    absentUsers.add(userIds.next());
                  }
                  attendanceApiResultListener.onLoadAttendanceSuccess(absentUsers);
                } else {
                  attendanceApiResultListener.onSubmitAttendanceSuccess();
                }
              } else {
                // Any other status is reported as a submit error. A missing status or data key
                // lands in the catch below, and network failures go to the error listener, both
                // also as submit errors.
                attendanceApiResultListener.onSubmitAttendanceError(new VolleyError(""));
              }
            } catch (JSONException e) {
              e.printStackTrace();
              attendanceApiResultListener.onSubmitAttendanceError(new VolleyError(e));
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        attendanceApiResultListener.onSubmitAttendanceError(error);
      }
    });

    PelnomexApp.addRequest(saveAttendanceRequest);
  }

  public interface AttendanceApiResultListener {
    void onLoadSlotsSuccess(ArrayList<SlotMeta> slots);

    void onLoadSlotsError(VolleyError error);

    void onLoadAttendanceSuccess(ArrayList<String> absentUserIds);

    void onLoadAttendanceError(VolleyError error);

    void onSubmitAttendanceSuccess();

    void onSubmitAttendanceError(VolleyError error);
  }
}
