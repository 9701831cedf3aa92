/*
 * Fetches assessments and surveys, a user's attempt records and a redirection URL from the server,
 * and posts attempts back, all as Volley requests queued through the app. Loading an assessment or
 * survey stores its id in a field and sends a GET for that id. The shared response listener then
 * builds an AssmtModel with one QuesMeta per child and hands it to the result listener. The
 * member-info, question-attempt and persist calls take their own callback or none, while the
 * redirection call reports to the URL listener chosen at construction. Every call except the
 * redirection call checks connectivity first.
 */
package com.pelnomex.messagingapp.providers;

import android.util.Log;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.GsonRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the assessment and survey network calls. Each instance carries at most one result listener
 * or one URL listener, chosen by the factory that built it, and every request is queued through
 * PelnomexApp.addRequest.
 */
public class AssmtProvider {

  /**
   * Public body keys: the first two name the sections of the persistAttempt body, and the last
   * four are extra fields of the redirection request body.
   */
  public static final String PARAM_ASSESSMENT_INFO = "assessmentInfo";
  public static final String PARAM_QUESTION_ATTEMPT = "questionAttempt";
  public static final String PARAM_CHAT_ID = "chatId";
  public static final String PARAM_CHAT_TYPE = "chatType";
  public static final String PARAM_MSG_ID = "messageId";
  public static final String PARAM_ORIGIN = "origin";

  private static final String TAG = AssmtProvider.class.getSimpleName();

  private static final String JSON_KEY_URL = "url";
  private static final String JSON_KEY_ATTEMPT = "attempt";

  /**
   * Most of these name URL query parameters or redirection body fields, and the VALUE_ constants
   * are fixed values sent with them; PARAM_META is instead read from each question's entry in the
   * load response.
   */
  private static final String PARAM_META = "meta";
  private static final String PARAM_ENTITY_IDS = "entityIds";
  private static final String PARAM_USER_ID = "userId";
  private static final String PARAM_ASM_ID = "asmId";
  private static final String PARAM_TIMESTAMP = "ts";
  private static final String PARAM_DEVICE_TYPE = "deviceType";
  private static final String PARAM_SIGNED_KEY = "signedKey";
  private static final String PARAM_VIEW = "view";
  private static final String PARAM_GROUP_ID = "groupId";
  private static final String PARAM_TEAM_ID = "teamId";
  private static final String PARAM_QUES_ID = "quesId";
  private static final String VALUE_VIEW_ASSMT = "assessment";
  private static final String VALUE_ORIGIN_RESOURCE = "resource";
  private static final String VALUE_ORIGIN_CHAT = "chat";

  /**
   * Shared success handler for both assessment and survey loads. The reply is an object keyed by
   * entity id. The entry under the assmtId field, set by the most recent load call on this
   * instance, becomes the model. Each id from getChildren must also be a top-level key of the same
   * reply. Example: for a load of "a1" whose children are ["q1","q2"], the reply must hold "a1",
   * "q1" and "q2", and both question entries must contain a "meta" object.
   */
  private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONObject assmtResponse = response.getJSONObject(assmtId);
        AssmtModel assmtModel = AssmtModel.fromJson(assmtResponse);
        String[] children = assmtModel.getChildren();
        // Questions are added in getChildren order. If any child key or its "meta" is missing, the
        // loop stops and the error callback fires.
        for (String quesId : children) {
          JSONObject quesResponse = response.getJSONObject(quesId);
          QuesMeta quesMeta = QuesMeta.fromJson(quesResponse.getJSONObject(PARAM_META));
          assmtModel.addQuestion(quesMeta);
        }
        // Success is reported only after every question has parsed; with no result listener (the
        // no-argument or URL factory), the built model is dropped.
        if (assmtResultListener != null)
          assmtResultListener.onAssmtResultSuccess(assmtModel);
      } catch (JSONException e) {
        e.printStackTrace();
        if (assmtResultListener != null)
          assmtResultListener.onAssmtResultError(new VolleyError(e));
      }
    }
  };

  /**
   * Network or HTTP failures of an assessment or survey load go straight to the result listener
   * unchanged.
   */
  private Response.ErrorListener errorListener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      if (assmtResultListener != null)
        assmtResultListener.onAssmtResultError(error);
    }
  };

  /**
   * At most one of the two listeners is set by the factories. assmtId is written by each load call
   * and read later by the shared listener, when the reply arrives.
   */
  private AssmtResultListener assmtResultListener;
  private String assmtId;
  private AssmtGenerateUrlListener assmtGenerateUrlListener;

  /**
   * Instances come only from the newInstance factories, so the listeners cannot be changed after
   * creation.
   */
  private AssmtProvider() {
  }

  public static AssmtProvider newInstance() {
    return new AssmtProvider();
  }

  public static AssmtProvider newInstance(AssmtResultListener listener) {
    AssmtProvider assmtProvider = new AssmtProvider();
    assmtProvider.setAssmtResultListener(listener);
    return assmtProvider;
  }

  public static AssmtProvider newInstance(AssmtGenerateUrlListener listener) {
    AssmtProvider assmtProvider = new AssmtProvider();
    assmtProvider.setAssmtGenerateUrlListener(listener);
    return assmtProvider;
  }

  private void setAssmtResultListener(AssmtResultListener listener) {
    this.assmtResultListener = listener;
  }

  private void setAssmtGenerateUrlListener(AssmtGenerateUrlListener listener) {
    this.assmtGenerateUrlListener = listener;
  }

  public void loadAssessment(String assmtId) {
    sendLoadAssmtRequest(assmtId, true);
  }

  /**
   * A survey is parsed by the same listener into the same AssmtModel; only the endpoint differs.
   */
  public void loadSurvey(String srvId) {
    sendLoadAssmtRequest(srvId, false);
  }

  /**
   * Fetches the current user's attempt record for one assessment and also overwrites the assmtId
   * field. A usable "attempt" object becomes a MemberAssmtInfo. An empty object, a missing key, a
   * parse error and a network error all pass null through the same success callback, so null must
   * be read as "no data". When offline, the passed listener is not called; the instance's result
   * listener, if set, gets a "Device Offline" error instead.
   */
  public void loadAssmtMemberInfo(String assmtId,
      final AssmtMemberInfoListener attemptResultListener) {
    if (PelnomexUtils.isOnline()) {
      this.assmtId = assmtId;

      ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
      uriParams.add(new Pair<>(PARAM_ASM_ID, assmtId));
      uriParams.add(new Pair<>(PARAM_USER_ID, PelnomexApp.userId()));

      String getUserAssmtStatusUrl = UrlBuilder.build(UrlBuilder.Resource.LOAD_ASSESSMENT_INFO, uriParams, null);

      JsonObjectRequest loadMemberAssmtInfoRequest = new JsonObjectRequest(Request.Method.GET,
          getUserAssmtStatusUrl, null, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            JSONObject attemptResponse = response.getJSONObject(JSON_KEY_ATTEMPT);
            MemberAssmtInfo memberAssmtInfo = null;
            // length() counts keys, so a reply of {"attempt":{}} gives null rather than an empty
            // MemberAssmtInfo.
            if (attemptResponse.length() > 0)
              memberAssmtInfo = MemberAssmtInfo.fromJson(attemptResponse);
            if (attemptResultListener != null)
              attemptResultListener.onAssmtMemberInfoSuccess(memberAssmtInfo);
          } catch (JSONException e) {
            e.printStackTrace();
            if (attemptResultListener != null)
              attemptResultListener.onAssmtMemberInfoSuccess(null);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          if (attemptResultListener != null)
            attemptResultListener.onAssmtMemberInfoSuccess(null);
        }
      });

      PelnomexApp.addRequest(loadMemberAssmtInfoRequest);
    } else {
      if (assmtResultListener != null)
        assmtResultListener.onAssmtResultError(new VolleyError("Device Offline"));
    }
  }

  /**
   * Posts the user's attempt for an assessment. Each body section is present only when its
   * argument is non-null, so two nulls post an empty object. Each toJson result is reparsed into a
   * JSONObject and so must be a JSON object string. The reply is only logged, nothing is reported
   * to the caller, and the call does nothing while offline.
   */
  public void persistAttempt(String assmtId, MemberAssmtInfo assmtInfo,
      MemberQuesInfo questionInfo) {
    if (PelnomexUtils.isOnline()) {
      JSONObject param = new JSONObject();
      try {
        if (assmtInfo != null)
          param.put(PARAM_ASSESSMENT_INFO, new JSONObject(assmtInfo.toJson()));
        if (questionInfo != null)
          param.put(PARAM_QUESTION_ATTEMPT, new JSONObject(questionInfo.toJson()));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
      uriParams.add(new Pair<>(PARAM_ASM_ID, assmtId));
      uriParams.add(new Pair<>(PARAM_USER_ID, PelnomexApp.userId()));

      String persistAttemptUrl = UrlBuilder.build(UrlBuilder.Resource.PERSIST_ATTEMPT, uriParams, null);
      Log.e(TAG, "Param: " + param.toString());
      JsonObjectRequest persistAttemptRequest = new JsonObjectRequest(Request.Method.POST,
          persistAttemptUrl, param, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          Log.e(TAG, "PersistAttempt: " + response);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          error.printStackTrace();
        }
      });

      PelnomexApp.addRequest(persistAttemptRequest);
    }
  }

  /**
   * Fetches the current user's attempt on one question; GsonRequest deserializes the reply
   * straight into MemberQuesInfo. A network error and the offline case both deliver null through
   * the same callback used for success.
   */
  public void getQuestionAttempt(String assmtId, String questId,
      final QuestMemberInfoListener questMemberInfoListener) {
    if (PelnomexUtils.isOnline()) {
      ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
      uriParams.add(new Pair<>(PARAM_ASM_ID, assmtId));
      uriParams.add(new Pair<>(PARAM_QUES_ID, questId));
      uriParams.add(new Pair<>(PARAM_USER_ID, PelnomexApp.userId()));

      String questionAttemptUrl = UrlBuilder.build(UrlBuilder.Resource.GET_QUESTION_ATTEMPT, uriParams, null);

      GsonRequest<MemberQuesInfo> loadMemberQuesInfoRequest = new GsonRequest<>(Request.Method.GET,
          questionAttemptUrl, null, MemberQuesInfo.class, new Response.Listener<MemberQuesInfo>() {
        @Override
        public void onResponse(MemberQuesInfo response) {
          if (questMemberInfoListener != null)
            questMemberInfoListener.onQuestMemberInfoResult(response);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          error.printStackTrace();
          if (questMemberInfoListener != null)
            questMemberInfoListener.onQuestMemberInfoResult(null);
        }
      });

      PelnomexApp.addRequest(loadMemberQuesInfoRequest);
    } else {
      if (questMemberInfoListener != null)
        questMemberInfoListener.onQuestMemberInfoResult(null);
    }
  }

  /**
   * Posts a signed body to get a URL that opens the assessment view; no connectivity check is
   * made. The timestamp comes from currentTimeStampPlus4Hours, and that same value is passed to
   * getSignedKey, so the "ts" field and the signed key always describe one instant. Origin is
   * "chat" with the chat, message and chat-type fields added when fromChat is true, and "resource"
   * with none of them otherwise.
   */
  public void getAssmtRedirectionUrl(String assmtId, boolean fromChat, String chatId, String msgId,
      String chatType) {
    JSONObject data = new JSONObject();
    try {
      data.put(PARAM_USER_ID, PelnomexApp.userId());
      long currentTimeStamp = PelnomexUtils.currentTimeStampPlus4Hours();
      data.put(PARAM_TIMESTAMP, currentTimeStamp);
      data.put(PARAM_DEVICE_TYPE, 2);
      data.put(PARAM_SIGNED_KEY, PelnomexUtils.getSignedKey(currentTimeStamp));
      data.put(PARAM_VIEW, VALUE_VIEW_ASSMT);
      // The team id is optional, but the group id below is read without a check, so a selected
      // group model must exist before this is called.
      if (PelnomexApp.getSelectedTeamModel() != null)
        data.put(PARAM_TEAM_ID, PelnomexApp.getSelectedTeamModel().getId());

      data.put(PARAM_GROUP_ID, PelnomexApp.getSelectedGroupModel().getId());
      data.put(PARAM_ASM_ID, assmtId);
      data.put(PARAM_ORIGIN, fromChat ? VALUE_ORIGIN_CHAT : VALUE_ORIGIN_RESOURCE);

      if (fromChat) {
        data.put(PARAM_CHAT_ID, chatId);
        data.put(PARAM_MSG_ID, msgId);
        data.put(PARAM_CHAT_TYPE, chatType);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String getRedirectionUrl = UrlBuilder.build(UrlBuilder.Resource.GET_ASSMT_REDIRECTION_URL);

    JsonObjectRequest getUrlRequest = new JsonObjectRequest(Request.Method.POST, getRedirectionUrl, data,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            // Without a URL listener (the other factories), the reply is ignored.
            if (assmtGenerateUrlListener != null) {
              try {
                // If the response has no "url" key, the error callback fires.
                assmtGenerateUrlListener.onAssmtGenerateUrlSuccess(response.getString(JSON_KEY_URL));
              } catch (JSONException e) {
                e.printStackTrace();
                assmtGenerateUrlListener.onAssmtGenerateUrlError(new VolleyError(e));
              }
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (assmtGenerateUrlListener != null) {
          assmtGenerateUrlListener.onAssmtGenerateUrlError(error);
        }
      }
    });

    PelnomexApp.addRequest(getUrlRequest);
  }

  /**
   * Stores the id for the shared listener before queuing and sends it as the entityIds query
   * parameter. Offline, the field keeps its previous value and the result listener gets a "Device
   * Offline" error instead.
   */
  private void sendLoadAssmtRequest(String assmtId, boolean isAssmt) {
    if (PelnomexUtils.isOnline()) {
      this.assmtId = assmtId;

      ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
      uriParams.add(new Pair<>(PARAM_ENTITY_IDS, assmtId));

      String assmtUrl = UrlBuilder.build(isAssmt ? UrlBuilder.Resource.LOAD_ASSESSMENT : UrlBuilder.Resource.LOAD_SURVEY,
          uriParams, null);
      JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, assmtUrl, null,
          listener, errorListener);
      PelnomexApp.addRequest(jsonObjectRequest);
    } else {
      if (assmtResultListener != null)
        assmtResultListener.onAssmtResultError(new VolleyError("Device Offline"));
    }
  }

  public interface AssmtResultListener {
    void onAssmtResultSuccess(AssmtModel assmtModel);

    void onAssmtResultError(VolleyError error);
  }

  /**
   * A single callback carries every outcome; null stands for no attempt, a parse failure, or a
   * network error.
   */
  public interface AssmtMemberInfoListener {
    void onAssmtMemberInfoSuccess(MemberAssmtInfo memberAssmtInfo);
  }

  /**
   * Called with null on a network error or when offline, as well as with a deserialized result.
   */
  public interface QuestMemberInfoListener {
    void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo);
  }

  /**
   * Only instances built with the URL factory deliver to this listener.
   */
  public interface AssmtGenerateUrlListener {
    void onAssmtGenerateUrlSuccess(String url);

    void onAssmtGenerateUrlError(VolleyError error);
  }
}
