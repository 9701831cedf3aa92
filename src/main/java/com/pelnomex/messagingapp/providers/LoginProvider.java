/*
 * Builds each login-type call either as a GET with URL-encoded query parameters or as a POST with
 * a JSON body. Both go through send, which queues a Volley request only when the device is online.
 * All such requests share the two listener fields. Those fields parse each reply into userId,
 * status and an optional user, then call the constructor's listener. getRole stands apart: it
 * takes its own listener on each call and reads only the role.
 */
package com.pelnomex.messagingapp.providers;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the log-in, sign-up and profile calls. Every reply of the login-type calls goes to the one
 * LoginResultListener given to the constructor as (userId, status, user); the listener may be
 * null, and then replies are dropped.
 */
public class LoginProvider {
    private static final String TAG = "LoginProvider";

    private static final String PARAM_LOGIN_ID = "loginId";
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_PROFILE_AVATAR = "profileAvatar";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_MO_NO = "moNo";
    private static final String PARAM_APP_ID = "appId";
    private static final String PARAM_FCM_TOKEN = "fcmToken";
    private static final String PARAM_REMOVE = "remove";

    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_USER_ID = "userId";
    private static final String JSON_KEY_USER = "user";
    private static final String JSON_KEY_ROLE = "role";

    /**
     * Requests running at the same time all reply here, with no tag saying which call a reply
     * answers. Callers must tell replies apart by context or by the status value.
     */
    private LoginResultListener loginResultListener;

    public LoginProvider(LoginResultListener listener) {
        this.loginResultListener = listener;
    }

    /**
     * Uses the listener passed in, not the constructor's, and calls it without a null check, so it
     * must be non-null. A reply with no "role" string reaches onGetRoleError as a wrapped
     * JSONException.
     */
    public void getRole(String loginId, final GetRoleResultListener listener) {
        if (PelnomexUtils.isOnline()) {
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_LOGIN_ID, encode(loginId)));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.GET_USER_ROLE, params, null),
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        listener.onGetRoleSuccess(response.getString(JSON_KEY_ROLE));
                    } catch (JSONException e) {
                        listener.onGetRoleError(new VolleyError(e));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onGetRoleError(error);
                }
            }));
        } else {
            listener.onGetRoleError(new VolleyError("Device Offline"));
        }
    }

    /**
     * A GET with the encoded login id. The reply reaches onLoginResultSuccess with whatever status
     * the server sends.
     */
    public void validateUser(String loginId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_LOGIN_ID, encode(loginId)));
        get(UrlBuilder.Resource.VALIDATE_LOGIN_ID, params);
    }

    /**
     * The code is checked by the same resource as validateUser, keyed by userId.
     */
    public void validateOTP(String userId, String otp) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_USER_ID, encode(userId)));
        params.add(new Pair<>(PARAM_CODE, encode(otp)));
        get(UrlBuilder.Resource.VALIDATE_LOGIN_ID, params);
    }

    /**
     * Like validateUser, but aimed at the forget-password resource.
     */
    public void forgetPassword(String loginId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_LOGIN_ID, encode(loginId)));
        get(UrlBuilder.Resource.FORGET_PASSWORD, params);
    }

    public void resendOTP(String userId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_USER_ID, encode(userId)));
        get(UrlBuilder.Resource.RESEND_OTP, params);
    }

    /**
     * Values go into the JSON body unencoded. URL encoding applies only to query parameters.
     */
    public void createPassword(String userId, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_USER_ID, userId);
            body.put(PARAM_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(UrlBuilder.Resource.CREATE_PASSWORD, body);
    }

    /**
     * The password travels in the POST body, not in the query string.
     */
    public void login(String loginId, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_LOGIN_ID, loginId);
            body.put(PARAM_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(UrlBuilder.Resource.LOGIN, body);
    }

    public void setProfile(String userId, String name, String profileAvatar, String email, String moNo) {
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_USER_ID, userId);
            body.put(PARAM_NAME, name);
            body.put(PARAM_PROFILE_AVATAR, profileAvatar);
            body.put(PARAM_EMAIL, email);
            body.put(PARAM_MO_NO, moNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(UrlBuilder.Resource.SET_PROFILE, body);
    }

    /**
     * Registers (or, with remove set, unregisters) this device and its push token for userId.
     */
    public void updateFCMToken(String deviceId, String fcmToken, String userId, boolean remove) {
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_APP_ID, deviceId);
            // remove goes into the JSON as a boolean, not as a string.
            body.put(PARAM_FCM_TOKEN, fcmToken);
            body.put(PARAM_USER_ID, userId);
            body.put(PARAM_REMOVE, remove);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(UrlBuilder.Resource.UPDATE_DEVICES, body);
    }

    /**
     * Query parameters must already be encoded; there is no body.
     */
    private void get(UrlBuilder.Resource resource, ArrayList<Pair<String, String>> params) {
        send(Request.Method.GET, UrlBuilder.build(resource, params, null), null);
    }

    private void post(UrlBuilder.Resource resource, JSONObject body) {
        // Passes an empty parameter list, so the URL has no query and all data is in the body.
        send(Request.Method.POST, UrlBuilder.build(resource, new ArrayList<Pair<String, String>>(), null), body);
    }

    /**
     * When offline, no request is queued and the listener gets a VolleyError "Device Offline", as
     * GroupProvider does.
     */
    private void send(int method, String url, JSONObject body) {
        if (PelnomexUtils.isOnline()) {
            // The same two listener instances serve every request this provider sends.
            PelnomexApp.addRequest(new JsonObjectRequest(method, url, body, this.loginListener, this.loginErrorListener));
        } else {
            if (loginResultListener != null) {
                loginResultListener.onLoginResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Query values are sent URL-encoded; UrlBuilder appends them as given.
     */
    private static String encode(String value) {
        try {
            // Spaces become "+" and reserved characters become percent escapes, e.g. "a b@c"
            // becomes "a+b%40c".
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback is not expected to run.
            return value;
        }
    }

    /**
     * The reply's "user" is present only for login and setProfile; other calls pass a null user.
     */
    private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (loginResultListener == null) {
                return;
            }
            try {
                // A missing userId arrives as null through optString. A missing status throws, so
                // the reply goes to onLoginResultError instead of onLoginResultSuccess.
                UserModel userModel = response.has(JSON_KEY_USER) ? UserModel.fromJson(response.getJSONObject(JSON_KEY_USER)) : null;
                loginResultListener.onLoginResultSuccess(response.optString(JSON_KEY_USER_ID, null),
                        response.getString(JSON_KEY_STATUS), userModel);
            } catch (JSONException e) {
                loginResultListener.onLoginResultError(new VolleyError(e));
            }
        }
    };

    private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (loginResultListener != null) {
                loginResultListener.onLoginResultError(error);
            }
        }
    };

    /**
     * status is passed on as the server sent it. What each value means is left to the
     * implementation.
     */
    public interface LoginResultListener {
        void onLoginResultSuccess(String userId, String status, UserModel userModel);

        void onLoginResultError(VolleyError error);
    }

    public interface GetRoleResultListener {
        void onGetRoleSuccess(String role);

        void onGetRoleError(VolleyError error);
    }

    public interface GetSplashUsersListener {
        void onGetSplashUsersSuccess(boolean isSplashUser);

        void onGetSplashUsersError(VolleyError error);
    }
}
