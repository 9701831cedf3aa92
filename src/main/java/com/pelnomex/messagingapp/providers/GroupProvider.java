/*
 * Wraps the backend calls for teams, groups, group members, lesson plans, voice notes and a few
 * related lookups as Volley requests queued through the app-wide addRequest, and turns each JSON
 * or text reply into model objects for a caller-supplied listener. A caller registers listeners
 * with the chaining setters and then calls a load or action method. The response handlers, held as
 * fields or created inline, parse the reply and call the matching listener's success or error
 * method. A handler reads its listener field when the reply arrives, so each kind of request
 * shares one listener across every call of that kind on this instance. Lesson-plan replies are
 * turned into a node tree by the recursive generateNode.
 */
package com.pelnomex.messagingapp.providers;

import android.util.Log;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.model.group.SubsMeta;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.model.group.VoiceNoteMeta;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.MultipartRequest;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupProvider {
    private final static String TAG = "GroupProvider";

    /**
     * Keys read from reply JSON. Many replies are flat maps: one key lists ids, and each listed id
     * is also a top-level key holding that entity, usually with its details under "meta".
     */
    private static final String JSON_KEY_NODES = "nodes";
    private static final String JSON_KEY_LESSON_PLAN_NID = "lessonPlanNid";
    private static final String JSON_KEY_PAGE_INDEX_MAPPING = "pageIndexMapping";
    /**
     * Short keys inside each lesson-plan node object: "i" names the top-level reply object that
     * holds the node's meta, and "c" holds its child array.
     */
    private static final String JSON_KEY_NODE_ID = "i";
    private static final String JSON_KEY_NODE_CHILD = "c";
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_USER_IDS = "userIds";
    private static final String JSON_KEY_ERROR_MSG = "errMsg";
    private static final String JSON_PARAM_KEY_NID = "nid";
    private static final String JSON_PARAM_KEY_PAGE_NO = "pageNo";
    private static final String JSON_KEY_PAGE_INDEX_MAP = "pageIndexMaping";
    private static final String JSON_KEY_GROUPS = "groups";
    private static final String JSON_KEY_LES_PLANS = "lessonPlans";
    private static final String JSON_KEY_LES_PLAN_ID = "lpId";
    private static final String JSON_KEY_BRANCHES = "branches";
    private static final String JSON_PARAM_KEY_ATS = "ats";
    private static final String JSON_PARAM_KEY_USER_ID = "userId";
    private static final String JSON_KEY_META = "meta";
    private static final String JSON_KEY_VOICE_NOTES = "voiceNotes";
    private static final String JSON_KEY_BRANCH_ID = "branchId";

    /**
     * Query and body parameter names sent to the backend by the request methods below.
     */
    private static final String PARAM_GROUP_IDS = "groupIds";
    private static final String PARAM_ENTITY_ID = "entityId";
    private static final String PARAM_ENTITY_ID_S = "entityIds";
    private static final String PARAM_BRANCH_IDS = "branchIds";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_SBSIDS = "sbsIds";
    private static final String FORM_DATA_NAME_JSON = "json";
    private static final String FORM_DATA_FILE_TYPE_AUDIO = "audio";
    /**
     * The multipart field names address a single file at index 0. getParams sends the matching id
     * "0" and the type under the same index, so all three must keep the same index.
     */
    private static final String FORM_DATA_NAME_FILE_FILE = "files[0]['file']";
    private static final String FORM_DATA_NAME_FILE_ID = "files[0]['id']";
    private static final String FORM_DATA_NAME_FILE_TYPE = "files[0]['type']";

    /**
     * Parameter names for the body and nested device object built by persistOfflineDownload.
     */
    private static final String PARAM_DEVICE_INFO = "deviceInfo";
    private static final String PARAM_APP_ID = "appId";
    private static final String PARAM_LESSON_PLAN = "lessonPlan";
    private static final String PARAM_DEVICE_TYPE = "deviceType";
    private static final String PARAM_OS = "os";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_DEVICE_TYPE_ANDROID = "andorid";

    /**
     * One listener per request kind. Each handler reads its field when the reply arrives, not when
     * the request is sent, so setting a different listener, or null, in between redirects or drops
     * that result.
     */
    private TeamResultListener teamResultListener;
    private GroupResultListener groupResultListener;
    private SingleGroupResultListener singleGroupResultListener;
    private LesPlansResultListener lesPlansResultListener;
    private SignedUrlResultListener signedUrlResultListener;
    private MemberProfileResultListener memberProfileResultListener;
    private JoinGroupResultListener joinGroupResultListener;
    private AddMemberResultListener addMemberResultListener;
    private LoadVoiceNotesResultListener loadVoiceNotesResultListener;
    private AddVoiceNoteResultListener addVoiceNoteResultListener;
    private LoadUserJoinInfoResultListener loadUserJoinInfoResultListener;
    private LoadAtsForIIIResultListener loadAtsForIIIResultListener;

    /**
     * Set by loadGroups to the team whose id is requested, and only when the device is online.
     */
    private TeamModel currentTeam;

    /**
     * The setters return this so that registrations can be chained before a call. Passing null
     * makes the matching results be dropped silently, because every callback site in this class
     * checks its listener for null first.
     */
    public GroupProvider setTeamResultListener(TeamResultListener listener) {
        this.teamResultListener = listener;
        return this;
    }

    public GroupProvider setGroupResultListener(GroupResultListener listener) {
        this.groupResultListener = listener;
        return this;
    }

    public GroupProvider setSingleGroupResultListener(SingleGroupResultListener listener) {
        this.singleGroupResultListener = listener;
        return this;
    }

    public GroupProvider setLesPlansResultListener(LesPlansResultListener listener) {
        this.lesPlansResultListener = listener;
        return this;
    }

    public GroupProvider setSignedUrlResultListener(SignedUrlResultListener listener) {
        this.signedUrlResultListener = listener;
        return this;
    }

    public GroupProvider setMemberProfileResultListener(MemberProfileResultListener listener) {
        this.memberProfileResultListener = listener;
        return this;
    }

    public GroupProvider setJoinGroupResultListener(JoinGroupResultListener listener) {
        this.joinGroupResultListener = listener;
        return this;
    }

    public GroupProvider setAddMemberResultListener(AddMemberResultListener listener) {
        this.addMemberResultListener = listener;
        return this;
    }

    public GroupProvider setLoadVoiceNotesResultListener(LoadVoiceNotesResultListener listener) {
        this.loadVoiceNotesResultListener = listener;
        return this;
    }

    public GroupProvider setAddVoiceNoteResultListener(AddVoiceNoteResultListener listener) {
        this.addVoiceNoteResultListener = listener;
        return this;
    }

    public GroupProvider setLoadUserJoinInfoResultListener(LoadUserJoinInfoResultListener listener) {
        this.loadUserJoinInfoResultListener = listener;
        return this;
    }

    public GroupProvider setLoadAtsForIIIResultListener(LoadAtsForIIIResultListener listener) {
        this.loadAtsForIIIResultListener = listener;
        return this;
    }

    /**
     * Requests the team list for userId, which teamListener parses. When the device is offline,
     * the error callback fires synchronously with a "Device Offline" error, before this method
     * returns, and no request is queued.
     */
    public void loadTeams(String userId) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_TEAM_FOR_EBOOK_USER, userId),
                    new JSONObject(), this.teamListener, this.teamErrorListener));
        } else {
            if (teamResultListener != null) {
                teamResultListener.onTeamResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Asks for the groups of one team by sending the team's id as the branchIds query parameter;
     * groupListener parses the reply. When offline it fails at once, as loadTeams does, and
     * currentTeam keeps its previous value.
     */
    public void loadGroups(String userId, TeamModel team) {
        if (PelnomexUtils.isOnline()) {
            currentTeam = team;
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_BRANCH_IDS, team.getId()));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_GROUP_FOR_EBOOK_USER, params, userId),
                    new JSONObject(), this.groupListener, this.groupErrorListener));
        } else {
            if (groupResultListener != null) {
                groupResultListener.onGroupResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Uses the same resource as loadGroups but filters by groupIds instead of branchIds. The reply
     * goes to singleGroupListener, so only one GroupModel is delivered.
     */
    public void loadSingleGroup(String userId, String groupId) {
        if (PelnomexUtils.isOnline()) {
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_GROUP_IDS, groupId));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_GROUP_FOR_EBOOK_USER, params, userId),
                    new JSONObject(), this.singleGroupListener, this.singleGroupErrorListener));
        } else {
            if (singleGroupResultListener != null) {
                singleGroupResultListener.onSingleGroupResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Fetches join information for resourceId. userJoinInfoListener then picks out the entry for
     * the signed-in user.
     */
    public void loadUserJoinInfo(String resourceId) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_USER_JOIN, resourceId),
                    new JSONObject(), this.userJoinInfoListener, this.userJoinInfoListenerErrorListener));
        } else {
            if (loadUserJoinInfoResultListener != null) {
                loadUserJoinInfoResultListener.onLoadUserJoinInfoResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Loads the lesson plan of a group. lesPlansListener builds the node tree and the page index
     * map from the reply.
     */
    public void loadLessonPlans(String groupId) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_LP_FOR_GROUP, groupId),
                    new JSONObject(), this.lesPlansListener, this.lesPlansErrorListener));
        } else {
            if (lesPlansResultListener != null) {
                lesPlansResultListener.onLesPlansResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Asks the backend for a signed form of imagePath. The raw response body is handed unparsed to
     * onSignedUrlSuccess.
     */
    public void signUrl(String userId, String imagePath) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new StringRequest(Request.Method.GET, UrlBuilder.buildSignedUrl(imagePath, userId), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (signedUrlResultListener != null) {
                        signedUrlResultListener.onSignedUrlSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (signedUrlResultListener != null) {
                        signedUrlResultListener.onSignedUrlError(error);
                    }
                }
            }));
        } else {
            if (signedUrlResultListener != null) {
                signedUrlResultListener.onSignedUrlError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Loads the profiles of the members of groupId. The reply is an object keyed by user id, each
     * value holding the profile under "meta". The result map is keyed by the id read from that
     * meta, not by the reply's key.
     */
    public void loadGroupMembers(String groupId, boolean excludeCurrentUser) {
        if (PelnomexUtils.isOnline()) {
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_ENTITY_ID, groupId));

            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_PROFILE, params, null), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Parsing happens only when a listener is set; with none, the reply is
                    // discarded.
                    if (memberProfileResultListener != null) {
                        HashMap<String, UserModel> members = new HashMap<>();
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) {
                            String userId = keys.next();
                            // The current user is skipped only when a user model is available.
                            // With no user model, every member is kept even if excludeCurrentUser
                            // is true.
                            if (excludeCurrentUser && (PelnomexApp.userModel() != null && userId.equals(PelnomexApp.userModel().getId())))
                                continue;
                            // A member whose JSON fails to parse is logged and left out while the
                            // others are still delivered. A partly broken reply therefore yields a
                            // smaller map rather than an error.
                            try {
                                UserModel user = UserModel.fromJson(response.getJSONObject(userId).getJSONObject(JSON_KEY_META));
                                // If two entries carry the same meta id, the one read later in key
                                // iteration order replaces the earlier one.
                                members.put(user.getId(), user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        memberProfileResultListener.onMemberProfileResultSuccess(members);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (memberProfileResultListener != null) {
                        memberProfileResultListener.onMemberProfileResultError(error);
                    }
                }
            }));
        } else {
            if (memberProfileResultListener != null) {
                memberProfileResultListener.onMemberProfileResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Joins a group with an invite code sent as a query parameter. The reply's status string must
     * match a JOIN_GROUP_STATUS constant by its exact name.
     */
    public void joinGroup(String code) {
        if (PelnomexUtils.isOnline()) {
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_CODE, code));

            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.JOIN_GROUP, params, null), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (joinGroupResultListener != null) {
                        try {
                            // branchId stays null for every status except success, so a caller
                            // must check the status before using it.
                            String branchId = null;
                            // valueOf throws IllegalArgumentException for a status that matches no
                            // constant name exactly, including one that differs only in case. That
                            // exception, like a missing key, is caught below and reported through
                            // onJoinGroupResultError.
                            Constants.JOIN_GROUP_STATUS status = Constants.JOIN_GROUP_STATUS.valueOf(response.getString(JSON_KEY_STATUS));

                            if (status == Constants.JOIN_GROUP_STATUS.success) {
                                branchId = response.getString(JSON_KEY_BRANCH_ID);
                            }
                            // The branch id goes into the listener's second argument, which the
                            // interface declares as groupId.
                            joinGroupResultListener.onJoinGroupResultSuccess(status, branchId);
                        } catch (JSONException | IllegalArgumentException e) {
                            e.printStackTrace();
                            if (joinGroupResultListener != null) {
                                joinGroupResultListener.onJoinGroupResultError(new VolleyError(e));
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (joinGroupResultListener != null) {
                        joinGroupResultListener.onJoinGroupResultError(error);
                    }
                }
            }));
        } else {
            if (joinGroupResultListener != null) {
                joinGroupResultListener.onJoinGroupResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Adds userIds to groupId with a POST body holding entityId and a userIds array. Unlike the
     * load methods, it does not check connectivity, so an offline failure arrives through the
     * Volley error listener. Failures reach the listener as strings: the server's errMsg, or the
     * app's load_data_error text for parse and network errors.
     */
    public void addMembers(String groupId, final ArrayList<String> userIds) {
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_ENTITY_ID, groupId);
            params.putOpt(JSON_KEY_USER_IDS, new JSONArray(userIds));
        } catch (JSONException e) {
            e.printStackTrace();
            if (addMemberResultListener != null) {
                addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
            }
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.ADD_MEMBER), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString(JSON_KEY_STATUS);
                    // Any status other than "Success", ignoring case, is treated as failure, and
                    // errMsg is then read. If errMsg is absent, the JSONException path reports the
                    // generic text instead.
                    if (status.equalsIgnoreCase("Success")) {
                        // The delivered ids come from the reply's userIds array, not from the
                        // userIds argument.
                        ArrayList<String> addedUserIds = new ArrayList<>();
                        JSONArray jsonArray = response.getJSONArray(JSON_KEY_USER_IDS);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            addedUserIds.add(jsonArray.getString(i));
                        }
                        if (addMemberResultListener != null) {
                            addMemberResultListener.onAddMemberResultSuccess(addedUserIds);
                        }
                    } else {
                        String message = response.getString(JSON_KEY_ERROR_MSG);
                        if (addMemberResultListener != null) {
                            addMemberResultListener.onAddMemberResultError(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (addMemberResultListener != null) {
                        addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (addMemberResultListener != null) {
                    // The VolleyError itself is not passed on, so every network failure becomes
                    // the same localized message.
                    addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
                }
            }
        });

        PelnomexApp.addRequest(request);
    }

    /**
     * Loads the voice notes for pdfNid without a connectivity check. The reply nests an id map
     * under response[pdfNid]["voiceNotes"], keyed by integer strings. Its values are ids of
     * top-level objects that hold each note's meta.
     */
    public void loadVoiceNotes(String pdfNid) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_ENTITY_ID_S, pdfNid));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_VOICE_NOTE, params, null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loadVoiceNotesResultListener != null) {
                    SparseArrayCompat<VoiceNoteMeta> items = new SparseArrayCompat<>();
                    try {
                        JSONObject itemsJson = response.getJSONObject(pdfNid).getJSONObject(JSON_KEY_VOICE_NOTES);
                        Iterator<String> keys = itemsJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Two lookups are made per entry. For example, key "3" with value
                            // "vn9" reads response["vn9"]["meta"] and stores it at index 3 of the
                            // sparse array. One missing note fails the whole load: the exception
                            // leaves the loop and no partial result is delivered.
                            VoiceNoteMeta item = VoiceNoteMeta.fromJson(response.getJSONObject(itemsJson.getString(key)).getJSONObject(JSON_KEY_META));
                            items.put(Integer.valueOf(key), item);
                        }
                        loadVoiceNotesResultListener.onLoadVoiceNotesResultSuccess(items);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadVoiceNotesResultListener != null) {
                            loadVoiceNotesResultListener.onLoadVoiceNotesResultError(new VolleyError(e));
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadVoiceNotesResultListener != null) {
                    loadVoiceNotesResultListener.onLoadVoiceNotesResultError(error);
                }
            }
        });

        PelnomexApp.addRequest(request);
    }

    /**
     * Uploads an audio file as multipart form data, together with a JSON description holding the
     * group, the current user, nid and the page number. The form fields come from the overridden
     * getParams, and the file is read inside getByteData, not in this method. There is no
     * connectivity check.
     */
    public void attachVoiceNote(String filePath, String groupId, String nid, final int pageNum) {
        // reqParam is built once here and serialized into the json form field by getParams. A
        // JSONException is only logged, leaving the object with whatever keys were put before it.
        JSONObject reqParam = new JSONObject();
        try {
            reqParam.put(PARAM_GROUP_ID, groupId);
            reqParam.put(JSON_PARAM_KEY_USER_ID, PelnomexApp.userModel().getId());
            reqParam.put(JSON_PARAM_KEY_NID, nid);
            reqParam.put(JSON_PARAM_KEY_PAGE_NO, pageNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultipartRequest request = new MultipartRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.ADD_VOICE_NOTE),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String jsonString;
                        try {
                            // The body is decoded with the charset named in the response headers.
                            // If that charset is unsupported, the platform default charset is used
                            // instead.
                            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        } catch (UnsupportedEncodingException e) {
                            jsonString = new String(response.data);
                        }
                        // Only a body equal to "Success", ignoring case, reaches the success
                        // callback; any other body is reported as an error.
                        if (jsonString.equalsIgnoreCase("Success")) {
                            if (addVoiceNoteResultListener != null) {
                                addVoiceNoteResultListener.onAddVoiceNoteResultSuccess();
                            }
                        } else if (addVoiceNoteResultListener != null) {
                            // The raw body becomes the error's message, so the caller sees
                            // whatever text the server returned.
                            addVoiceNoteResultListener.onAddVoiceNoteResultError(new VolleyError(jsonString));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (addVoiceNoteResultListener != null) {
                            addVoiceNoteResultListener.onAddVoiceNoteResultError(error);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The id "0" and the type "audio" describe the file at index 0, matching the
                // files[0]['file'] part that getByteData adds.
                params.put(FORM_DATA_NAME_FILE_ID, String.valueOf(0));
                params.put(FORM_DATA_NAME_FILE_TYPE, FORM_DATA_FILE_TYPE_AUDIO);
                params.put(FORM_DATA_NAME_JSON, reqParam.toString());

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();

                File file = new File(filePath);
                // The part carries the file's base name, the bytes returned by readFileBytes and a
                // MIME type looked up from the path.
                params.put(FORM_DATA_NAME_FILE_FILE, new DataPart(file.getName(), PelnomexUtils.readFileBytes(file), PelnomexUtils.getMIMEType(filePath)));

                return params;
            }
        };
        // Sets a 20000 ms timeout and a negative retry count. Volley's DefaultRetryPolicy counts
        // the first retry as 1, which already exceeds -1, so a timed-out upload is reported as an
        // error instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        PelnomexApp.addRequest(request);
    }

    /**
     * Reads a single long under "ats" from response[sbsId], with no connectivity check. A missing
     * entry or key is reported through the error callback.
     */
    public void loadAtsForIII(final String sbsId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_SBSIDS, sbsId));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_ATS_FOR_III, params, null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loadAtsForIIIResultListener != null) {
                    try {
                        long ats = response.getJSONObject(sbsId).getLong(JSON_PARAM_KEY_ATS);
                        loadAtsForIIIResultListener.onLoadAtsForIIIResultSuccess(ats);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadAtsForIIIResultListener != null) {
                            loadAtsForIIIResultListener.onLoadAtsForIIIResultError(new VolleyError(e));
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadAtsForIIIResultListener != null) {
                    loadAtsForIIIResultListener.onLoadAtsForIIIResultError(error);
                }
            }
        });

        PelnomexApp.addRequest(request);
    }

    /**
     * Unlike the other calls, this one takes its listener per call instead of storing it, so
     * overlapping calls each report to their own listener. Both values are returned as plain
     * strings; the mapping is not parsed here, in contrast to the Gson map built by
     * lesPlansListener.
     */
    public void getResourcePageIndex(String groupId, final GetPageIndexMappingListener pageIndexMappingListener) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_GROUP_ID, groupId));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.GET_RES_PAGE_INDEX_MAPPING, params, null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String lessonPlanNid = response.getString(JSON_KEY_LESSON_PLAN_NID);
                    String pageIndexMapping = response.getString(JSON_KEY_PAGE_INDEX_MAPPING);

                    if (pageIndexMappingListener != null) {
                        pageIndexMappingListener.onGetPageIndexMappingSuccess(lessonPlanNid, pageIndexMapping);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pageIndexMappingListener != null) {
                        pageIndexMappingListener.onGetPageIndexMappingError(new VolleyError(e));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (pageIndexMappingListener != null) {
                    pageIndexMappingListener.onGetPageIndexMappingError(error);
                }
            }
        });
        PelnomexApp.addRequest(request);
    }

    /**
     * Reports an offline download of lessonPlan in groupId, along with device details. The result
     * is only logged: no listener is involved, and callers learn nothing of success or failure.
     */
    public void persistOfflineDownload(String appId, String groupId, String lessonPlan) {
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_GROUP_ID, groupId);
            params.put(PARAM_LESSON_PLAN, lessonPlan);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put(PARAM_APP_ID, appId);
            deviceInfo.put(PARAM_DEVICE_TYPE, PARAM_DEVICE_TYPE_ANDROID);
            deviceInfo.put(PARAM_OS, PelnomexUtils.getAndroidVersion());
            deviceInfo.put(PARAM_MODEL, PelnomexUtils.getDeviceInfo());
            params.put(PARAM_DEVICE_INFO, deviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.PERSIST_OFFLINE_DOWNLOAD), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("persistOfflineDownload", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log.d rejects a null message, and many Volley errors carry none
                Log.d("persistOfflineDownload", String.valueOf(error.getLocalizedMessage()));
                error.printStackTrace();
            }
        });
        PelnomexApp.addRequest(request);
    }

    /**
     * The reply lists team ids under "branches", and each id is also a top-level key holding that
     * team. Any missing entry aborts parsing; the exception is only logged and no callback fires.
     */
    private Response.Listener<JSONObject> teamListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            ArrayList<TeamModel> teams = new ArrayList<>();
            try {
                JSONArray array = response.getJSONArray(JSON_KEY_BRANCHES);
                for (int i = 0; i < array.length(); ++i) {
                    // For branches ["b1","b2"], the teams are built from response["b1"] and
                    // response["b2"], in that order.
                    teams.add(TeamModel.fromJson(response.getJSONObject(array.getString(i))));
                }
                if (teamResultListener != null) {
                    teamResultListener.onTeamResultSuccess(teams);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener teamErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (teamResultListener != null) {
                teamResultListener.onTeamResultError(error);
            }
        }
    };

    /**
     * Only the first id in "groups" is used. If that id has no object in the response, nothing is
     * delivered; an empty array, as for a group the backend does not serve, is reported as an error.
     */
    private Response.Listener<JSONObject> singleGroupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                String groupId = response.getJSONArray(JSON_KEY_GROUPS).getString(0);
                if (response.has(groupId)) {
                    GroupModel group = GroupModel.fromJson(response.getJSONObject(groupId));
                    if (singleGroupResultListener != null) {
                        singleGroupResultListener.onSingleGroupResultSuccess(group);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (singleGroupResultListener != null) {
                    singleGroupResultListener.onSingleGroupResultError(new VolleyError(e));
                }
            }
        }
    };

    private Response.ErrorListener singleGroupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (singleGroupResultListener != null) {
                singleGroupResultListener.onSingleGroupResultError(error);
            }
        }
    };

    /**
     * groupIds and groups are appended together, so index i of one always matches index i of the
     * other. For groups ["g1","g2"] where only g1 has a top-level object, only g1 is delivered. A
     * JSONException, such as a subscription entry without "meta", drops the whole result; it is
     * only logged and no callback fires.
     */
    private Response.Listener<JSONObject> groupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            ArrayList<GroupModel> groups = new ArrayList<>();
            ArrayList<String> groupIds = new ArrayList<>();
            try {
                JSONArray array = response.getJSONArray(JSON_KEY_GROUPS);
                for (int i = 0; i < array.length(); ++i) {
                    String groupId = array.getString(i);
                    if (response.has(groupId)) {
                        GroupModel group = GroupModel.fromJson(response.getJSONObject(groupId));
                        // Each group's subscription id must also name a top-level object with
                        // "meta", which its card shows. A group whose subscription is missing is
                        // skipped in the same way, and the other groups are still delivered.
                        if (!response.has(group.getSubscriptionId()))
                            continue;
                        groupIds.add(groupId);
                        SubsMeta subsMeta = SubsMeta.fromJson(response.getJSONObject(group.getSubscriptionId()).getJSONObject(JSON_KEY_META));
                        group.setSubsMeta(subsMeta);
                        groups.add(group);
                    }
                }
                if (groupResultListener != null) {
                    groupResultListener.onGroupResultSuccess(groupIds, groups);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener groupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (groupResultListener != null) {
                groupResultListener.onGroupResultError(error);
            }
        }
    };

    /**
     * The reply maps user ids to join times, and only the value under the signed-in user's id is
     * used. If that key is missing or cannot be read as a long, the failure is only logged and no
     * callback fires.
     */
    private Response.Listener<JSONObject> userJoinInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                long joinAt = response.getLong(PelnomexApp.userId());
                if (loadUserJoinInfoResultListener != null) {
                    loadUserJoinInfoResultListener.onLoadUserJoinInfoResultSuccess(joinAt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener userJoinInfoListenerErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (loadUserJoinInfoResultListener != null) {
                loadUserJoinInfoResultListener.onLoadUserJoinInfoResultError(error);
            }
        }
    };

    /**
     * Only the first id in "lessonPlans" is used. Its top-level object supplies the array of root
     * nodes, and generateNode expands each root against the whole reply. Any JSONException,
     * including one from an empty lessonPlans array, is only logged and no callback fires.
     */
    private Response.Listener<JSONObject> lesPlansListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                String lpNid = response.getJSONArray(JSON_KEY_LES_PLANS).getString(0);
                String lpId = response.getString(JSON_KEY_LES_PLAN_ID);
                JSONArray nodesJson = response.getJSONObject(lpNid).getJSONArray(JSON_KEY_NODES);
                // A TypeToken keeps the HashMap<String, String> type arguments that erasure would
                // drop, so Gson builds a String-to-String map from the page index object.
                Type mapType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                JSONObject pageIndexJson = response.getJSONObject(JSON_KEY_PAGE_INDEX_MAP);
                HashMap<String, String> pageIndexMapping = PelnomexApp.gson().fromJson(pageIndexJson.toString(), mapType);
                ArrayList<LPNode> nodes = new ArrayList<>();
                for (int i = 0; i < nodesJson.length(); ++i) {
                    JSONObject root = nodesJson.getJSONObject(i);
                    LPNode node = generateNode(root, response);
                    nodes.add(node);
                }
                if (lesPlansResultListener != null) {
                    lesPlansResultListener.onLesPlansResultSuccess(lpId, nodes, pageIndexMapping);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener lesPlansErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (lesPlansResultListener != null) {
                lesPlansResultListener.onLesPlansResultError(error);
            }
        }
    };

    /**
     * Builds one node and, for a folder, its whole subtree by recursion. Each node's "i" is
     * resolved against the complete reply to the object whose "meta" supplies its details. A
     * folder must have a "c" array of child nodes. A non-folder's optional "c" array is only
     * counted: for example, a non-folder with three "c" entries gets noOfQuestions 3.
     */
    private LPNode generateNode(JSONObject rootJson, JSONObject completeJson) throws JSONException {
        LPNode node = new LPNode();
        LPMeta meta = LPMeta.fromJson(completeJson.getJSONObject(rootJson.getString(JSON_KEY_NODE_ID)).getJSONObject(JSON_KEY_META));
        node.setMeta(meta);

        if (node.isFolder()) {
            // getJSONArray throws when a folder has no "c" key, and that exception fails the whole
            // lesson-plan parse in lesPlansListener.
            JSONArray subNodesJson = rootJson.getJSONArray(JSON_KEY_NODE_CHILD);
            ArrayList<LPNode> subNodes = new ArrayList<>();
            if (subNodesJson.length() > 0) {
                for (int i = 0; i < subNodesJson.length(); ++i) {
                    LPNode subNode = generateNode(subNodesJson.getJSONObject(i), completeJson);
                    // Each child takes this folder's bookType and name, overwriting its own
                    // values. The child's subtree is built before this assignment, so a grandchild
                    // gets the bookType from the child's own meta, not from this folder.
                    subNode.getMeta().setBookType(node.getMeta().getBookType());
                    subNode.getMeta().setParentName(node.getMeta().getName());
                    subNodes.add(subNode);
                }
            }
            node.setSubNodes(subNodes);
        } else if (rootJson.has(JSON_KEY_NODE_CHILD)) {
            JSONArray questions = rootJson.getJSONArray(JSON_KEY_NODE_CHILD);
            meta.setNoOfQuestions(questions.length());
            node.setMeta(meta);
        }

        return node;
    }

    public interface TeamResultListener {
        void onTeamResultSuccess(ArrayList<TeamModel> teams);

        void onTeamResultError(VolleyError error);
    }

    /**
     * groupIds.get(i) is always the id of groups.get(i).
     */
    public interface GroupResultListener {
        void onGroupResultSuccess(ArrayList<String> groupIds, ArrayList<GroupModel> groups);

        void onGroupResultError(VolleyError error);
    }

    public interface SingleGroupResultListener {
        void onSingleGroupResultSuccess(GroupModel group);

        void onSingleGroupResultError(VolleyError error);
    }

    /**
     * lpId is read from the reply's "lpId" key, separately from the lesson-plan id whose nodes are
     * used. nodes holds the root nodes, each carrying its subtree.
     */
    public interface LesPlansResultListener {
        void onLesPlansResultSuccess(String lpId, ArrayList<LPNode> nodes, HashMap<String, String> pageIndexMapping);

        void onLesPlansResultError(VolleyError error);
    }

    public interface SignedUrlResultListener {
        void onSignedUrlSuccess(String url);

        void onSignedUrlError(VolleyError error);
    }

    /**
     * The map keys are the ids taken from each member's meta.
     */
    public interface MemberProfileResultListener {
        void onMemberProfileResultSuccess(HashMap<String, UserModel> members);

        void onMemberProfileResultError(VolleyError error);
    }

    /**
     * On success, the second argument holds the branchId from the reply; for any other status it
     * is null.
     */
    public interface JoinGroupResultListener {
        void onJoinGroupResultSuccess(Constants.JOIN_GROUP_STATUS status, String groupId);

        void onJoinGroupResultError(VolleyError error);
    }

    /**
     * Errors arrive as message strings rather than as a VolleyError.
     */
    public interface AddMemberResultListener {
        void onAddMemberResultSuccess(ArrayList<String> userIds);

        void onAddMemberResultError(String errMsg);
    }

    /**
     * The sparse array is indexed by the integer keys of the voiceNotes object.
     */
    public interface LoadVoiceNotesResultListener {
        void onLoadVoiceNotesResultSuccess(SparseArrayCompat<VoiceNoteMeta> voiceNotes);

        void onLoadVoiceNotesResultError(VolleyError error);
    }

    public interface AddVoiceNoteResultListener {
        void onAddVoiceNoteResultSuccess();

        void onAddVoiceNoteResultError(VolleyError error);
    }

    /**
     * pageIndexMapping is the raw string value from the reply and is not parsed.
     */
    public interface GetPageIndexMappingListener {
        void onGetPageIndexMappingSuccess(String lessonPlanNid, String pageIndexMapping);

        void onGetPageIndexMappingError(VolleyError error);
    }

    /**
     * joinAt is the long stored under the signed-in user's id.
     */
    public interface LoadUserJoinInfoResultListener {
        void onLoadUserJoinInfoResultSuccess(long joinAt);

        void onLoadUserJoinInfoResultError(VolleyError error);
    }

    /**
     * ats is the long found under "ats" in the entry for the requested id.
     */
    public interface LoadAtsForIIIResultListener {
        void onLoadAtsForIIIResultSuccess(long ats);

        void onLoadAtsForIIIResultError(VolleyError error);
    }
}
