/*
 * Builds request URLs for the app's server from Resource path fragments. The build overloads chain
 * down to build(Resource, String), which joins the domain URL, the fragment, an optional extra
 * path segment and an orgId query parameter, and the key/value overload adds more query pairs
 * after that. buildSignedUrl forms signed-file URLs in one of two query forms and adds no orgId.
 */
package com.pelnomex.messagingapp.utils;

import androidx.core.util.Pair;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UrlBuilder {
    public static String build(Resource type){
        // An empty extra path makes the base overload skip the path segment, so the result is the
        // domain URL, the fragment and the orgId query.
        return UrlBuilder.build(type, "");
    }
    public static String build(Resource type, ArrayList<Pair<String, String>> keyVals){
        return UrlBuilder.build(type, keyVals, null);
    }
    /**
     * keyVals must not be null, because iterating a null list throws NullPointerException.
     */
    public static String build(Resource type, ArrayList<Pair<String, String>> keyVals, final String extraRes){
        StringBuilder baseResource = new StringBuilder(UrlBuilder.build(type, extraRes));
        for(Pair<String, String> keyVal: keyVals){
            // Pairs are joined with '&' because the base URL already ends in the orgId query
            // parameter. Keys and values are appended unencoded, so callers must encode them. For
            // LOGIN with extra path "abc" and one pair (k, v), the result is the domain URL, then
            // /login/abc?orgId=, the org id, then &k=v.
            baseResource.append('&').append(keyVal.first).append("=").append(keyVal.second);
        }
        return baseResource.toString();
    }
    public static String build(Resource type, final String  extraRes) {

        // to load app settings
        if (type == Resource.LOAD_APP_SETTINGS) {
            // Settings come from a fixed host instead of the configured domain. The early return
            // skips both the extra path and orgId, so the URL ends in the fragment's own trailing
            // '?'.
            return "https://admin.example" + type;
        }
        String url = PelnomexApp.domainUrl() + type.toString();


        // append extra resource path, if any
        if (extraRes!=null && !extraRes.isEmpty()) {
            url += "/" + extraRes;
        }
        url += "?orgId=" + PelnomexApp.orgId();
        return url;
    }
    public static String buildSignedUrl(String refId, String resourceIdentifier){
        String signedUrl = PelnomexApp.domainUrl();
        // A non-empty resourceIdentifier wins over refId and is URL-encoded into the relativePath
        // query, so "a b/c.pdf" becomes a+b%2Fc.pdf. Otherwise refId is appended unencoded, and a
        // null refId becomes the text "null".
        if (resourceIdentifier!=null && !resourceIdentifier.isEmpty()){
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // expected to run.
                signedUrl += Resource.GET_SINGED_URL.toString();
                signedUrl += URLEncoder.encode(resourceIdentifier, "utf-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }else{
            signedUrl += Resource.GET_SINGED_URL_BY_ID.toString();
            signedUrl += refId;
        }
        return signedUrl;
    }

    /**
     * Each constant holds the path fragment appended after the domain URL. The two signed-URL
     * fragments end in '=' so an identifier can follow directly.
     */
    public enum Resource {
        // server-level settings
        LOAD_APP_SETTINGS("/loadAppSetting?"),

        // usage reporting
        USAGE_EVENT("/usageEvent"),

        // auth and signup
        GET_USER_ROLE("/restApi/getUserRole"),
        GET_SPLASH_USER("/getSplashUsers"),
        VALIDATE_LOGIN_ID("/validateLoginId"),
        VALIDATE_III_EBOOK_USER("/validateIIIEBookUser"),
        FORGET_PASSWORD("/forgotPassword"),
        RESEND_OTP("/resendOTP"),
        CREATE_PASSWORD("/createPassword"),
        LOGIN("/login"),
        LOGOUT("/signout"),

        // user profile
        SET_PROFILE("/users/setProfile"),
        // user query
        PERSIST_USER_QUERY("/ebook/persistUserQuery"),
        PERSIST_OFFLINE_DOWNLOAD("/ebook/updateOfflineStorage"),
        // book marks
        GET_USER_BOOKMARKS("/ebook/getUserBookmarks"),
        SET_USER_BOOKMARKS("/ebook/setUserBookmark"),

        GET_RES_PAGE_INDEX_MAPPING("/groups/getResourcePageIndexMapping"),

        // eBook
        LOAD_TEAM_FOR_EBOOK_USER("/ebook/loadBranchesForUser"),
        LOAD_GROUP_FOR_EBOOK_USER("/ebook/loadGroupsForUser"),
        EBOOK_LU_ATTEMPTED("/ebook/eBookLUAttempted"),

        // user profile
        LOAD_PROFILE("/users/profile"),

        // chat group
        LOAD_LP_FOR_GROUP("/groups/loadLPForGroup"),
        LOAD_USER_JOIN("/groups/loadEntityUserJoin"),

        // file
        GET_SINGED_URL("/getSignedUrl?relativePath="),
        GET_SINGED_URL_BY_ID("/getSignedUrl?refId="),
        UPLOAD_FILE("/uploadFiles"),

        //DEVICE MANAGEMENT
        UPDATE_DEVICES("/updateDevices"),

        //Assessment
        LOAD_ASSESSMENT("/assessment/loadAssessment"),
        LOAD_ASSESSMENT_INFO("/assessment/getAssessmentInfo"),
        PERSIST_ATTEMPT("/assessment/persistAttempt"),
        GET_QUESTION_ATTEMPT("/assessment/getQuestionAttempt"),

        //Survey
        LOAD_SURVEY("/survey/loadSurvey"),

        //group management
        JOIN_GROUP("/groups/joinGroupByCode"),
        LOAD_CHAT_MSG_INFO("/groups/loadChatMessagesInfo"),
        ADD_MEMBER("/groups/addUsers"),

        //Voice note
        LOAD_VOICE_NOTE("/content/loadAttachedNotes"),
        ADD_VOICE_NOTE("/attachVoiceNote"),

        //ats, assmt redirection
        LOAD_ATS_FOR_III("/loadATSForIII"),
        GET_ASSMT_REDIRECTION_URL("/navigation/getRedirecionSignedURL"),

        //milestone feedback
        INSERT_MILESTONE_FEEDBACK("/milestone/insertMilestoneFeedback"),

        //SLOTS
        LOAD_SLOTS("/slot/loadSlotsForGroups"),
        LOAD_SLOTS_META("/calendar/loadMeta"),
        LOAD_ATTENDANCE("/slot/loadAttandanceBySlotId"),
        SUBMIT_ATTENDANCE("/slot/insertAttandanceBySlotId"),
        UPDATE_ATTENDANCE("/slot/updateAttandanceBySlotId")

        ;

        private final String name;

        private Resource(String s) {
            name = s;
        }

        /**
         * The builders concatenate constants as strings, so this must return the bare fragment
         * rather than the constant name.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }
}
