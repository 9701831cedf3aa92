/*
 * Sends a chat attachment to the upload endpoint as a multipart POST and writes the outcome back
 * into the message's Firebase node. Separately, it fetches the seen and unseen user lists of one
 * message. uploadFile reports only through Firebase, so the chat screen must watch the message
 * node for path, isUploaded or status. loadChatMsgInfo reports through the listener set beforehand
 * with setOnChatMsgUsersInfoResultListener. The two paths share no state besides that listener
 * field.
 */
package com.pelnomex.messagingapp.providers;

import androidx.core.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsgUsersInfo;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.MultipartRequest;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls of the chat screens: uploading a chat attachment and loading who has seen a
 * message.
 */
public class ChatProvider {
    private static final String TAG = "ChatProvider";

    private static final String PARAM_MSG_ID = "msgId";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_CHAT_ID = "chatId";
    private static final String JSON_PARAM_KEY_MESSAGE_ID = "messageId";
    private static final String JSON_PARAM_KEY_USER_ID = "userId";
    private static final String JSON_KEY_PATH = "path";
    private static final String FORM_DATA_NAME_JSON = "json";
    /**
     * These names use the server's indexed form syntax. An upload always sends exactly one file at
     * index 0, with its id and type under the same index.
     */
    private static final String FORM_DATA_NAME_FILE_FILE = "files[0]['file']";
    private static final String FORM_DATA_NAME_FILE_ID = "files[0]['id']";
    private static final String FORM_DATA_NAME_FILE_TYPE = "files[0]['type']";

    /**
     * Optional. When it is null, results of loadChatMsgInfo are simply dropped.
     */
    private OnChatMsgUsersInfoResultListener onChatMsgUsersInfoResultListener;

    public ChatProvider setOnChatMsgUsersInfoResultListener(OnChatMsgUsersInfoResultListener listener) {
        this.onChatMsgUsersInfoResultListener = listener;
        return this;
    }

    /**
     * Uploads the file of an attachment message already written to Firebase, then marks the
     * message's attachment uploaded with its stored path, or failed. A YouTube link is stored in
     * the message itself, so nothing is uploaded for it.
     */
    public void uploadFile(ChatActivity.ATTACHMENT_TYPE type, final String filePath, String messageId,
                           String groupId, String chatId, final ChatData chatData, String message) {
        // No Firebase field is touched either, so a YouTube message keeps the state it was written
        // with.
        if (type == ChatActivity.ATTACHMENT_TYPE.YOUTUBE)
            return;

        // Failures here are only logged. The request then goes out with whichever keys were added
        // before the exception.
        final JSONObject reqParam = new JSONObject();
        try {
            reqParam.put(PARAM_GROUP_ID, groupId);
            reqParam.put(PARAM_CHAT_ID, chatId);
            reqParam.put(JSON_PARAM_KEY_MESSAGE_ID, messageId);
            reqParam.put(JSON_PARAM_KEY_USER_ID, PelnomexApp.userId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // the attachment is the first (and only) entry of the message's data list
        final DatabaseReference dataRef = PelnomexUtils.firebaseForChatMessages(groupId, chatId)
                .child(messageId).child("data").child("0");

        // The form fields come from getParams and the file bytes from getByteData. Both are built
        // when Volley sends the request, not here.
        MultipartRequest request = new MultipartRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.UPLOAD_FILE),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String jsonString;
                        try {
                            // Decodes the body with the charset named in the response headers. If
                            // that charset is unsupported, it falls back to the platform default.
                            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        } catch (UnsupportedEncodingException e) {
                            jsonString = new String(response.data);
                        }
                        try {
                            // A reply without a path string throws JSONException and marks the
                            // attachment failed. On success, path is written before isUploaded
                            // becomes true.
                            String path = new JSONObject(jsonString).getString(JSON_KEY_PATH);
                            dataRef.child(JSON_KEY_PATH).setValue(path);
                            dataRef.child("isUploaded").setValue(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dataRef.child("status").setValue("failed");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Any network or server error marks the attachment failed. Combined with
                        // the retry policy below, a failed upload is never attempted again from
                        // here.
                        dataRef.child("status").setValue("failed");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(FORM_DATA_NAME_FILE_ID, String.valueOf(0));
                params.put(FORM_DATA_NAME_FILE_TYPE, chatData.getType().toString());
                params.put(FORM_DATA_NAME_JSON, reqParam.toString());
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                File file = new File(filePath);
                // Reads the whole file into memory for the body. The MIME type is worked out from
                // the file path, not from the attachment type.
                params.put(FORM_DATA_NAME_FILE_FILE, new DataPart(file.getName(), PelnomexUtils.readFileBytes(file), PelnomexUtils.getMIMEType(filePath)));
                return params;
            }
        };
        // Files take longer than the default timeout; a timed-out upload is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        PelnomexApp.addRequest(request);
    }

    /**
     * The chat id travels in the request's chatId parameter.
     */
    public void loadChatMsgInfo(String msgId, String groupId, String chatId) {
        // When offline, no request is queued and the listener gets a "Device Offline" VolleyError
        // straight away.
        if (PelnomexUtils.isOnline()) {
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_MSG_ID, msgId));
            params.add(new Pair<>(PARAM_GROUP_ID, groupId));
            params.add(new Pair<>(PARAM_CHAT_ID, chatId));

            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_CHAT_MSG_INFO, params, null), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (onChatMsgUsersInfoResultListener != null) {
                        // Gson fills seenUsers and unseenUsers by name. A key missing from the
                        // reply leaves that list empty.
                        ChatMsgUsersInfo info = PelnomexApp.gson().fromJson(response.toString(), ChatMsgUsersInfo.class);
                        onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultSuccess(info);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (onChatMsgUsersInfoResultListener != null) {
                        onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultFailure(error);
                    }
                }
            }));
        } else {
            if (onChatMsgUsersInfoResultListener != null) {
                onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultFailure(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Exactly one of the two methods is called per loadChatMsgInfo call, provided a listener is
     * set.
     */
    public interface OnChatMsgUsersInfoResultListener {
        void onChatMsgUsersInfoResultSuccess(ChatMsgUsersInfo chatMsgUsersInfo);

        void onChatMsgUsersInfoResultFailure(VolleyError error);
    }
}
