/*
 * Builds JSON usage-analytics events and queues them for upload. Each public static event method
 * assembles a data object from its arguments under the shared DATA_PARAM keys. It then picks a
 * title from one of the title enums plus a category, and passes both to sendEvent. sendEvent wraps
 * them in a common envelope (title, category, timestamp, user, app, organisation, presence) and
 * queues a SendUsageEventJob on the app's job manager. eBookLuAttempt is the one path that skips
 * sendEvent and posts a thinner envelope to a separate resource. The class keeps no state of its
 * own; user, org and presence are read from PelnomexApp on every call, and JSON errors are printed
 * and swallowed so callers never see a failure.
 */
package com.pelnomex.messagingapp.providers;

import androidx.core.util.Pair;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.SendUsageEventJob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageHandler {

    /**
     * Written by eventForm as the first key of every form event's data.
     */
    public static final String DATA_PARAM_BRANCH_ID = "branchId";

    private static final String TAG = UsageHandler.class.getSimpleName();

    /**
     * Put under the type key of every form event, so form payloads are marked the same way
     * whatever title the caller passes.
     */
    private static final String VAL_FORM = "form";

    public final static String DATA_PARAM_DATEID = "dateId";
    public final static String DATA_PARAM_GROUP_ID = "groupId";
    public final static String DATA_PARAM_LU_NID = "luNid";
    public final static String DATA_PARAM_LU_TYPE = "luType";
    public final static String DATA_PARAM_HU_NID = "huNid";
    public final static String DATA_PARAM_HU_TYPE = "huType";
    public final static String DATA_PARAM_CURRENT_PAGE = "currentPage";
    public static final String DATA_PARAM_CHAT_ID = "chatId";
    public static final String DATA_PARAM_MSG_ID = "messageId";
    private static final String DATA_PARAM_START_TIME = "startTime";
    private static final String DATA_PARAM_END_TIME = "endTime";
    /**
     * Key under which the totalLength argument of the attempt events is stored; the value is the
     * caller's length, not computed here.
     */
    private static final String DATA_PARAM_ATS = "ats";
    public static final String DATA_PARAM_LENGTH = "length";
    public static final String DATA_PARAM_SEEK_TO = "seekTo";
    public static final String DATA_PARAM_FINISHED = "finished";
    public static final String DATA_PARAM_TYPE = "type";
    public static final String DATA_PARAM_COMMENTS = "comments";
    public static final String DATA_PARAM_RATING = "rating";
    public static final String DATA_PARAM_SLOTID = "slotId";
    public static final String DATA_PARAM_MOB_NO = "moNo";
    public static final String DATA_PARAM_EMAIL = "email";
    public static final String DATA_PARAM_NAME = "name";
    public static final String DATA_PARAM_COMPANY = "company";
    public static final String DATA_PARAM_INDUSTRY = "industry";
    public static final String DATA_PARAM_MLS_ID = "mlsId";
    public static final String DATA_PARAM_ABSENT_USER = "absentUsers";
    public static final String DATA_PARAM_PRESENT_USER = "presentUsers";
    public static final String DATA_PARAM_LOGIN_ID = "loginId";
    public static final String DATA_PARAM_USERS = "users";
    public static final String DATA_PARAM_TOPIC_STATUS = "topicStatus";
    public static final String DATA_PARAM_SURVEY_ID = "surveyId";
    public static final String DATA_PARAM_ASSMT_ID = "assessmentId";
    public static final String DATA_PARAM_CORRECT_QUESTIONS = "correctQuestions";
    public static final String DATA_PARAM_ATTEMPT_QUESTIONS = "attemptedQuestions";
    public static final String DATA_PARAM_QUES_ID = "questionId";
    public static final String DATA_PARAM_OPTION_SELECTED = "optionSelected";
    public static final String DATA_PARAM_IS_CORRECT = "isCorrect";
    public static final String DATA_PARAM_PREV_OPTION_SELECTED = "previousOptionSelected";
    public static final String DATA_PARAM_PREV_IS_CORRECT = "previousIsCorrect";
    /**
     * The two values of the finished key, written only by eventLu for its FINISHED title and
     * chosen there by the isFinished argument.
     */
    public static final String DATA_VAL_FINISHED_NAVIGATED = "navigated";
    public static final String DATA_VAL_FINISHED_COMPLETED = "completed";
    public static final String DATA_PARAM_SOURCE = "source";
    public static final String DATA_VAL_CHAT_SOURCE_SHARE = "share";
    public static final String DATA_VAL_CHAT_SOURCE_COMPOSE = "compose";
    private static final String DATA_PARAM_DEADLINE = "deadline";
    private static final String DATA_PARAM_PUBLISH_ON = "publishOn";
    private static final String DATA_PARAM_IS_COMPLETED = "isCompleted";

    /**
     * Appended directly to the page name by eventPageReady, with no separator.
     */
    private static final String VAL_TITLE_READY = "ready";

    /**
     * Envelope keys written by sendEvent; eBookLuAttempt reuses only uid, app, orgId and data.
     */
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_CATEGORY = "category";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_UID = "uid";
    private static final String PARAM_APP = "app";
    private static final String PARAM_ORGID = "orgId";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_PRESENCE_ID = "presenceId";
    public static final String DATA_PARAM_FORM_DATA = "formData";
    public static final String DATA_PARAM_TEMPLATE_ID = "templateId";

    /**
     * Wire titles for form events; eventForm takes its title as a plain String, so these reach the
     * server only through their toString value.
     */
    public enum FORM_EVENT_TITLE {
        LOADED ("formLoaded"),
        FORM_DATA_SUBMIT ("formDataSubmit"),
        SUBMIT ("requestToFormSubmit"),
        SUBMITTED ("formSubmittedSuccessfully"),
        ERROR ("errorOnFormSubmission");

        private final String name;

        FORM_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        /**
         * Overridden so toString yields the wire string instead of the constant's Java name.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Titles for UI click events sent through eventClickedOn; each value is only the part after
     * the shared prefix added by toString.
     */
    public enum CLICK_EVENT_TITLE {
        LOGIN_BUTTON ("LoginButton"),
        OTP_SUBMIT ("OTPSubmit"),
        RESEND_OTP ("ResendOTP"),
        CREATE_PASSWORD_SUBMIT ("CreatePasswordSubmit"),
        PASSWORD_SUBMIT ("PasswordSubmit"),
        PROFILE_CREATE_SUBMIT ("ProfileCreateSubmit"),
        FORGET_PASSWORD ("ForgetPassword"),
        CHANGE_PROFILE_AVATAR ("ChangeProfileAvatar"),
        PROFILE_AVATAR ("ProfileAvatar"),
        TEAM_CHANGE ("TeamChange"),
        EDIT_PROFILE ("EditProfile"),
        PROFILE_UPDATE_SUBMIT ("ProfileUpdateSubmit"),
        PROFILE_UPDATE_CANCEL ("ProfileUpdateCancel"),
        SIGN_OUT ("Signout"),
        GROUP_CARD ("GroupCard"),
        CHAT_TAB ("ChatTab"),
        RESOURCES_TAB ("ResourcesTab"),
        GROUP_CHAT ("GroupChat"),
        GROUP_CONTACTS ("GroupContacts"),
        GROUP_CONTACTS_MEMBER ("GroupContactsMember"),
        INBOX ("Inbox"),
        INBOX_MEMBER ("InboxMember"),
        ASK_A_QUESTION ("AskAQuestion"),
        SEND_MESSAGE ("SendMessage"),
        ATTACH_ICON ("AttachIcon"),
        ATTACH_TYPE ("AttachType"),
        ATTACH_UPLOAD_FILE ("AttachUploadFile"),
        ATTACH_CHANGE_FILE ("AttachChangeFile"),
        ATTACH_SEND ("AttachSend"),
        ATTACH_CANCEL ("AttachCancel"),
        LU ("LU"),
        NEXT_LU ("NextLU"),
        PREVIOUS_LU ("PreviousLU"),
        SHARE ("Share"),
        SHARE_WITH_GROUP ("ShareWithGroup"),
        SHARE_WITH_INDIVIDUAL ("ShareWithIndividual"),
        SHARE_WITH_INDIVIDUAL_MEMBER ("ShareWithIndividualMember"),
        CANCEL_SHARING ("CancelSharing"),
        DONE_SHARING ("DoneSharing"),
        START_ATTEMPT ("StartAttempt"),
        RESUME_ATTEMPT ("ResumeAttempt"),
        VIEW_ATTEMPT ("ViewAttempt"),
        QUESTION_CIRCLE ("QuestionCircle"),
        NEXT_QUESTION ("NextQuestion"),
        PREVIOUS_QUESTION ("PreviousQuestion"),
        OPTION ("Option"),
        SUBMIT ("Submit"),
        OK_SUBMIT ("OkSubmit"),
        CANCEL_SUBMIT ("CancelSubmit"),
        VIEW_ATTEMPT_RESULT ("ViewAttemptResult"),
        CANCEL_RESULT ("CancelResult");

        /**
         * Shared prefix added to every click title, so the sent title for LOGIN_BUTTON is
         * "clickedOnLoginButton".
         */
        private static final String VAL_TITLE_CLICKED_ON = "clickedOn";

        private final String name;

        CLICK_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        public String toString()
        {
            // Prefix plus stored name; name() still returns the Java constant name, so callers
            // must use toString for the wire value.
            return VAL_TITLE_CLICKED_ON + name;
        }
    }

    /**
     * Titles used by both eventCommunication and eventFollowUp, all sent under the communication
     * category.
     */
    public enum COMM_EVENT_TITLE {
        NEW_MESSAGE_CREATED ("newMessageCreated"),
        MESSAGE_READ ("messageRead"),
        FOLLOW_UP ("followUp");

        private final String name;

        COMM_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Titles shared by both eventAdmin overloads, all sent under the admin category.
     */
    public enum ADMIN_EVENT_TITLE {
        CONTACT_US_FORM_SUBMITTED ("contactUsFormSubmitted"),
        FEEDBACK_SUBMITTED ("feedbackSubmitted"),
        SLOT_ATTENDANCE ("slotAttendance"),
        SLOT_ATTENDANCE_UPDATE ("slotAttendanceUpdated");

        private final String name;

        ADMIN_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Titles for eventLu; ATTEMPTED is also the fixed title of eventLuAttempt.
     */
    public enum LU_EVENT_TITLE {
        STARTED ("luStarted"),
        PAUSED ("luPaused"),
        RESUMED ("luResumed"),
        SEEK ("luSeek"),
        FINISHED ("luFinished"),
        ATTEMPTED ("luAttempted");

        private final String name;

        LU_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Titles for eventHu; toString returns the stored wire string unchanged.
     */
    public enum HU_EVENT_TITLE {
        STARTED ("huStarted"),
        PAUSED ("huPaused"),
        RESUMED ("huResumed"),
        SEEK ("luSeeked"),
        FINISHED ("huFinished");

        private final String name;

        HU_EVENT_TITLE(final String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    public final static String DATA_VAL_INTENT_ATTEMPT = "attempt";
    public final static String DATA_VAL_INTENT_VIEW_ATTEMPT = "viewAttempt";
    public final static String DATA_PARAM_INTENT = "intent";

    public final static String DATA_PARAM_FOLLOW_UP_TYPE = "followUpType";
    public final static String DATA_VAL_FILE_SUB_TYPE_YOUTUBE = "youtube";
    public final static String DATA_PARAM_FILE_SUB_TYPE = "fileSubType";
    public final static String DATA_PARAM_FOLLOW_UP_TYPE_FILE = "fileFollowUp";
    public static final String DATA_PARAM_UID = "uid";
    public static final String DATA_PARAM_BRANCH_NAME = "branchName";
    public static final String DATA_PARAM_MSG = "message";
    public static final String DATA_PARAM_MSG_TEXT = "messageText";
    public static final String DATA_PARAM_OPTION_ID = "optionId";
    public static final String DATA_PARAM_CLIENT_TIME = "clientTime";
    public static final String DATA_PARAM_ROOT_CHAT_ID = "rootChatId";
    public static final String DATA_PARAM_ROOT_MSG_ID = "rootMessageId";

    /**
     * Holds only a suffix; the three title methods add a prefix, so one constant serves
     * assessment, survey and question events, for example STARTED gives "assessmentStarted",
     * "surveyStarted" or "questionStarted".
     */
    public enum ASSMT_EVENT_TITLE {
        STARTED ("Started"),
        PAUSED ("Paused"),
        RESUMED ("Resumed"),
        FINISHED ("Finished"),
        ATTEMPTED ("Attempted");

        private final String name;

        ASSMT_EVENT_TITLE(final String name) { this.name = name; }

        /**
         * Used by the assessment/survey event methods when isSurvey is false.
         */
        public String titleForAssmt() {
            return "assessment" + name;
        }

        /**
         * Used by the assessment/survey event methods when isSurvey is true.
         */
        public String titleForSurvey() {
            return "survey" + name;
        }

        /**
         * Used by both question event methods regardless of isSurvey, so question titles never say
         * whether they belong to a survey.
         */
        public String titleForQues() {
            return "question" + name;
        }
    }

    /**
     * A call with no pairs passes an empty array, which still yields an empty data object;
     * eventData stays null only when the caller passes an explicit null array, and then sendEvent
     * leaves the data key out.
     */
    @SafeVarargs
    public static void eventClickedOn(CLICK_EVENT_TITLE title, Pair<String, String>... params) {

        JSONObject eventData = null;

        if(params != null) {

            eventData = new JSONObject();
            for(Pair<String, String> param : params) {
                // Each pair has its own try, so a pair that put rejects (for example a null key)
                // is skipped while the remaining pairs are still added; a repeated key keeps the
                // last value.
                try {
                    eventData.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        sendEvent (title.toString(), EVENT_CATEGORY.CLICKED, eventData);
    }

    /**
     * Users and pairs share one try block, so the first pair that put rejects stops every pair
     * after it; the users array is attached only when the param array itself is non-null.
     */
    @SafeVarargs
    public static void eventFollowUp(final COMM_EVENT_TITLE title, final JSONArray users, final Pair<String, String>... param) {

        JSONObject eventData = null;

        if(param != null) {

            eventData = new JSONObject();
            try {
                eventData.put(UsageHandler.DATA_PARAM_USERS, users);
                for(Pair<String, String> p : param) {
                    eventData.put(p.first, p.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendEvent (title.toString(), EVENT_CATEGORY.COMMUNICATION, eventData);

    }

    /**
     * Same pair handling as eventClickedOn, with a bad pair skipped individually, but the title
     * comes from COMM_EVENT_TITLE and the category is communication.
     */
    @SafeVarargs
    public static void eventCommunication(COMM_EVENT_TITLE title, Pair<String, String>... params) {

        JSONObject eventData = null;

        if(params != null) {

            eventData = new JSONObject();
            for(Pair<String, String> param : params) {
                try {
                    eventData.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        sendEvent (title.toString(), EVENT_CATEGORY.COMMUNICATION, eventData);
    }

    /**
     * Pair handling matches eventClickedOn; the title comes from ADMIN_EVENT_TITLE and the
     * category is admin.
     */
    @SafeVarargs
    public static void eventAdmin(ADMIN_EVENT_TITLE title, Pair<String, String>... params) {

        JSONObject eventData = null;

        if(params != null) {

            eventData = new JSONObject();
            for (Pair<String, String> param : params) {
                try {
                    eventData.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        sendEvent (title.toString (), EVENT_CATEGORY.ADMIN, eventData);
    }

    //Admin event that also carries the present and absent users
    @SafeVarargs
    public static void eventAdmin(UsageHandler.ADMIN_EVENT_TITLE title, final JSONArray presentUsers, final JSONArray absentUsers, Pair<String, String>... params) {
        // Both user arrays and all pairs sit in one try, so a rejected pair drops the pairs after
        // it; the arrays are attached only when params is non-null.
        JSONObject eventData = null;

        if(params != null) {

            eventData = new JSONObject();
            try {
                eventData.put(UsageHandler.DATA_PARAM_PRESENT_USER, presentUsers);
                eventData.put(UsageHandler.DATA_PARAM_ABSENT_USER, absentUsers);
                for (Pair<String, String> param : params) {
                    eventData.put(param.first, param.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendEvent (title.toString (), EVENT_CATEGORY.ADMIN, eventData);
    }

    /**
     * Unlike the other pair-based methods, eventData is created before the null check, so the data
     * key is always present, even as an empty object when params is null.
     */
    @SafeVarargs
    public static void eventPageReady(String page, Pair<String, String>... params) {

        JSONObject eventData = new JSONObject();

        if(params != null) {

            for(Pair<String, String> param : params) {
                try {
                    eventData.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The title is the page name plus "ready" with nothing between, so a page of "home" is
        // sent as "homeready".
        sendEvent (page+VAL_TITLE_READY, EVENT_CATEGORY.PAGE_READY, eventData);
    }

    /**
     * sourceType must be non-null, because the NullPointerException from its toString is not a
     * JSONException and escapes the catch. Length is always written, while seekTo and finished are
     * written only for the titles checked below.
     */
    public static void eventLu(LU_EVENT_TITLE title,
                               String luNid,
                               String luType,
                               Constants.LU_SOURCE_TYPE sourceType,
                               String pivotNid,
                               String sourceNid,
                               String groupId,
                               int totalLength,
                               int seekTo,
                               boolean isFinished) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(DATA_PARAM_LU_NID, luNid);
            eventData.put(DATA_PARAM_LU_TYPE, luType);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            // pivotNid is stored as chatId and sourceNid as messageId; eventHu and eventForm use
            // the same mapping.
            eventData.put(DATA_PARAM_CHAT_ID, pivotNid);
            eventData.put(DATA_PARAM_MSG_ID, sourceNid);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_LENGTH, totalLength);

            // seekTo is sent only for SEEK, so other LU events do not carry a meaningless
            // position.
            if(title == LU_EVENT_TITLE.SEEK) {
                eventData.put(DATA_PARAM_SEEK_TO, seekTo);
            }

            if(title == LU_EVENT_TITLE.FINISHED) {
                eventData.put(DATA_PARAM_FINISHED, isFinished ? DATA_VAL_FINISHED_NAVIGATED : DATA_VAL_FINISHED_COMPLETED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent (title.toString (), EVENT_CATEGORY.LU_INTERACTION, eventData);
    }

    /**
     * Unlike eventLu, every HU title carries the current page and seekTo, whatever the event.
     * sourceType must be non-null for the same reason as in eventLu.
     */
    public static void eventHu(HU_EVENT_TITLE title,
                               String luNid,
                               String luType,
                               String huNid,
                               String huType,
                               int page,
                               Constants.LU_SOURCE_TYPE sourceType,
                               String pivotNid,
                               String sourceNid,
                               String groupId,
                               int totalLength,
                               int seekTo)
    {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_LU_NID, luNid);
            eventData.put(DATA_PARAM_LU_TYPE, luType);
            eventData.put(DATA_PARAM_HU_NID, huNid);
            eventData.put(DATA_PARAM_HU_TYPE, huType);
            eventData.put(DATA_PARAM_CURRENT_PAGE, page);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, pivotNid);
            eventData.put(DATA_PARAM_MSG_ID, sourceNid);
            eventData.put(DATA_PARAM_LENGTH, totalLength);
            eventData.put(DATA_PARAM_SEEK_TO, seekTo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent (title.toString (), EVENT_CATEGORY.HU_INTERACTION, eventData);
    }

    /**
     * Always titled luAttempted. The isCompleted flag is fixed at 0 here, unlike
     * eventAssmtSurveyAttempted where the caller decides it.
     */
    public static void eventLuAttempt(final String luNid,
                                      final String luType,
                                      final Constants.LU_SOURCE_TYPE sourceType,
                                      final String groupId,
                                      final long startTime,
                                      final long endTime,
                                      final long totalLength,
                                      long publishOn,
                                      long deadline,
                                      final String chatId,
                                      final String messageId) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(DATA_PARAM_LU_NID, luNid);
            eventData.put(DATA_PARAM_LU_TYPE, luType);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            // Start and end times are stored as passed; no duration is derived here, and
            // totalLength goes separately under the ats key.
            eventData.put(DATA_PARAM_START_TIME, startTime);
            eventData.put(DATA_PARAM_END_TIME, endTime);
            eventData.put(DATA_PARAM_ATS, totalLength);
            eventData.put(DATA_PARAM_IS_COMPLETED, 0);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_CHAT_ID, chatId);
            eventData.put(DATA_PARAM_MSG_ID, messageId);

            // Only positive values are sent, so a publishOn or deadline of 0 (or below) leaves its
            // key out; for example deadline 0 produces no deadline key at all.
            if(publishOn > 0) {
                eventData.put(DATA_PARAM_PUBLISH_ON, publishOn);
            }
            if(deadline > 0) {
                eventData.put(DATA_PARAM_DEADLINE, deadline);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent (LU_EVENT_TITLE.ATTEMPTED.toString (), EVENT_CATEGORY.LU_INTERACTION, eventData);
    }

    /**
     * isSurvey switches three things together: the id key, the title prefix and the category. For
     * example isSurvey false with STARTED sends "assessmentStarted" with assessmentId under
     * assessmentInteraction.
     */
    public static void eventAssmtSurveyInteraction(final boolean isSurvey,
                                                   final ASSMT_EVENT_TITLE title,
                                                   final String assmtSurveyId,
                                                   final ArrayList<String> correctQuestions,
                                                   final ArrayList<String> attemptQuestions,
                                                   final String groupId,
                                                   final Constants.LU_SOURCE_TYPE sourceType,
                                                   final String chatId,
                                                   final String messageId) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID, assmtSurveyId);
            // Each question id list is copied into a JSONArray of strings, so the payload holds
            // the ids as they were at call time.
            eventData.put(UsageHandler.DATA_PARAM_CORRECT_QUESTIONS, new JSONArray(correctQuestions));
            eventData.put(UsageHandler.DATA_PARAM_ATTEMPT_QUESTIONS, new JSONArray(attemptQuestions));
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, chatId);
            eventData.put(DATA_PARAM_MSG_ID, messageId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent (isSurvey ? title.titleForSurvey() : title.titleForAssmt(), isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, eventData);
    }

    /**
     * Same payload as eventAssmtSurveyInteraction plus timing and completion. The title still
     * comes from the caller, so this method is not tied to ATTEMPTED.
     */
    public static void eventAssmtSurveyAttempted(final boolean isSurvey,
                                                 ASSMT_EVENT_TITLE title,
                                                 final String assmtSurveyId,
                                                 final ArrayList<String> correctQuestions,
                                                 final ArrayList<String> attemptQuestions,
                                                 final String groupId,
                                                 final Constants.LU_SOURCE_TYPE sourceType,
                                                 final String chatId,
                                                 final String messageId,
                                                 final long startTime,
                                                 final long endTime,
                                                 final long totalLength,
                                                 final boolean isCompleted) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID, assmtSurveyId);
            eventData.put(UsageHandler.DATA_PARAM_CORRECT_QUESTIONS, new JSONArray(correctQuestions));
            eventData.put(UsageHandler.DATA_PARAM_ATTEMPT_QUESTIONS, new JSONArray(attemptQuestions));
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, chatId);
            eventData.put(DATA_PARAM_MSG_ID, messageId);

            eventData.put(DATA_PARAM_START_TIME, startTime);
            eventData.put(DATA_PARAM_END_TIME, endTime);
            eventData.put(DATA_PARAM_ATS, totalLength);
            // The completion flag is sent as 1 or 0, not as a JSON boolean, matching the
            // isCompleted value written by eventLuAttempt.
            eventData.put(DATA_PARAM_IS_COMPLETED, isCompleted ? 1 : 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent (isSurvey ? title.titleForSurvey() : title.titleForAssmt(), isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, eventData);
    }

    /**
     * The title always carries the question prefix, while isSurvey picks only the id key and the
     * category; for example a survey with ATTEMPTED sends "questionAttempted" under
     * surveyInteraction.
     */
    public static void eventQuesInteraction(final boolean isSurvey,
                                            final ASSMT_EVENT_TITLE title,
                                            final String quesId,
                                            final ArrayList<String> optionSelectedIds,
                                            final String assmtSurveyId,
                                            final String groupId,
                                            final Constants.LU_SOURCE_TYPE sourceType,
                                            final String chatId,
                                            final String messageId) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(UsageHandler.DATA_PARAM_QUES_ID, quesId);
            // The selected option ids go as a JSON array, so multi-select answers fit the same key
            // as single-select ones.
            eventData.put(UsageHandler.DATA_PARAM_OPTION_SELECTED, new JSONArray(optionSelectedIds));
            eventData.put(isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID, assmtSurveyId);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, chatId);
            eventData.put(DATA_PARAM_MSG_ID, messageId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent (title.titleForQues(), isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, eventData);
    }

    
    /**
     * Extends eventQuesInteraction with timing plus the previous selection, so a change of answer
     * can be seen by comparing the current and previous option arrays.
     */
    public static void eventQuesAttempted(final boolean isSurvey,
                                          final ASSMT_EVENT_TITLE title,
                                          final String quesId,
                                          final ArrayList<String> optionSelectedIds,
                                          final String assmtSurveyId,
                                          final String groupId,
                                          final Constants.LU_SOURCE_TYPE sourceType,
                                          final String chatId,
                                          final String messageId,
                                          final long startTime,
                                          final long endTime,
                                          final long totalLength,
                                          final boolean isCorrect,
                                          final ArrayList<String> preOptionSelectedIds,
                                          final boolean prevIsCorrect)
    {
        JSONObject eventData = new JSONObject();

        try {
            eventData.put(UsageHandler.DATA_PARAM_QUES_ID, quesId);
            eventData.put(UsageHandler.DATA_PARAM_OPTION_SELECTED, new JSONArray(optionSelectedIds));
            eventData.put(isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID, assmtSurveyId);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, chatId);
            eventData.put(DATA_PARAM_MSG_ID, messageId);

            eventData.put(DATA_PARAM_START_TIME, startTime);
            eventData.put(DATA_PARAM_END_TIME, endTime);
            eventData.put(DATA_PARAM_ATS, totalLength);
            // The previous selection is included for both surveys and assessments.
            eventData.put(UsageHandler.DATA_PARAM_PREV_OPTION_SELECTED, new JSONArray(preOptionSelectedIds));

            // Correctness is written only for assessments, as 1 or 0, so survey question events
            // never contain isCorrect or previousIsCorrect keys.
            if(!isSurvey) {
                eventData.put(UsageHandler.DATA_PARAM_IS_CORRECT, isCorrect ? 1 : 0);
                eventData.put(UsageHandler.DATA_PARAM_PREV_IS_CORRECT, prevIsCorrect ? 1 : 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent (title.titleForQues(), isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, eventData);
    }

    /**
     * The title is a free string, not an enum, and is passed to sendEvent unchanged; every event
     * from here is categorised formInteraction and carries type "form".
     */
    public static void eventForm(String title,
                                 String branchId,
                                 String groupId,
                                 String luNid,
                                 Constants.LU_SOURCE_TYPE sourceType,
                                 String pivotNid,
                                 String sourceNid,
                                 String templateId,
                                 String formData) {

        JSONObject eventData = new JSONObject();

        try {
            eventData.put(DATA_PARAM_BRANCH_ID, branchId);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);
            eventData.put(DATA_PARAM_LU_NID, luNid);
            eventData.put(DATA_PARAM_TYPE, VAL_FORM);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_CHAT_ID, pivotNid);
            eventData.put(DATA_PARAM_MSG_ID, sourceNid);
            eventData.put(DATA_PARAM_TEMPLATE_ID, templateId);
            // formData must be a JSON object string. If it fails to parse, the JSONException is
            // caught below and only formData is lost, because the earlier keys are already in
            // place; a null formData leaves the key out.
            if (formData != null)
                eventData.put(DATA_PARAM_FORM_DATA, new JSONObject(formData));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent (title, EVENT_CATEGORY.FORM_INTERACTION, eventData);

    }
    /**
     * Wraps one event's data in the common envelope and queues it for USAGE_EVENT. JSONExceptions
     * are swallowed, so the envelope may be partial. A null data leaves the data key out.
     */
    private static void sendEvent (String title,
                                   EVENT_CATEGORY category,
                                   JSONObject data) {

        // Every envelope key is put inside one try, so a failure stops the keys after it but the
        // partial event is still queued.
        JSONObject event = new JSONObject();

        try {

            event.put(PARAM_TITLE, title);
            // The enum itself is stored; org.json serialises non-JSON values through toString, so
            // the wire value is the lower-camel name such as "clicked".
            event.put(PARAM_CATEGORY, category);
            // Uses the server-based timestamp when online and the device clock otherwise, so
            // offline events carry local time.
            event.put(PARAM_TIMESTAMP, PelnomexUtils.isOnline() ? PelnomexUtils.currentServerTimeStamp() : PelnomexUtils.currentTimeStamp());
            event.put(PARAM_UID, PelnomexApp.userId());
            event.put(PARAM_APP, "androidUserApp");
            event.put(PARAM_ORGID, PelnomexApp.orgId());
            event.put(PARAM_DATA, data);
            event.put(PARAM_PRESENCE_ID, PelnomexApp.presenceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Title and data are also written to the Crashlytics log in a logcat-like "D/UsageHandler:
        // " form, so a later crash report shows the recent usage events.
        FirebaseCrashlytics.getInstance().log("D/" + TAG + ": " + title);
        if (data != null)
            FirebaseCrashlytics.getInstance().log("D/" + TAG + ": " + data.toString());

        // The event is turned into a string now, so later changes to the passed data object cannot
        // alter the queued payload; the URL is also built at call time.
        PelnomexApp.getInstance().getJobManager().addJobInBackground(new SendUsageEventJob(UrlBuilder.build(UrlBuilder.Resource.USAGE_EVENT), event.toString()));
    }

    /**
     * Private, so only this class chooses a category; toString supplies the wire value placed in
     * the envelope.
     */
    private enum EVENT_CATEGORY {
        CLICKED ("clicked"),
        COMMUNICATION ("communication"),
        PAGE_READY ("pageReady"),
        LU_INTERACTION ("luInteraction"),
        HU_INTERACTION ("huInteraction"),
        ASSESSMENT_INTERACTION ("assessmentInteraction"),
        SURVEY_INTERACTION ("surveyInteraction"),
        FORM_INTERACTION("formInteraction"),
        ADMIN("admin");

        private final String name;

        EVENT_CATEGORY(final String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Builds its own envelope instead of calling sendEvent, so it carries only uid, app, orgId and
     * data, with no title, category, timestamp or presence and no Crashlytics log. It is posted to
     * the EBOOK_LU_ATTEMPTED resource rather than USAGE_EVENT.
     */
    public static void eBookLuAttempt(final String luNid,
                                      final String luType,
                                      final Constants.LU_SOURCE_TYPE sourceType,
                                      final String groupId,
                                      final long startTime,
                                      final long endTime,
                                      final long totalLength,
                                      long publishOn,
                                      long deadline,
                                      final String chatId,
                                      final String messageId) {

        JSONObject event = new JSONObject();

        try {

            event.put(PARAM_UID, PelnomexApp.userId());
            event.put(PARAM_APP, "androidUserApp");
            event.put(PARAM_ORGID, PelnomexApp.orgId());

            // The data object is filled inside the same try, so a failure before it is attached
            // leaves the envelope without a data key, but the event is still queued.
            JSONObject eventData = new JSONObject();
            eventData.put(DATA_PARAM_LU_NID, luNid);
            eventData.put(DATA_PARAM_LU_TYPE, luType);
            eventData.put(DATA_PARAM_SOURCE, sourceType.toString());
            eventData.put(DATA_PARAM_ATS, totalLength);
            eventData.put(DATA_PARAM_GROUP_ID, groupId);

            event.put(PARAM_DATA, eventData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PelnomexApp.getInstance().getJobManager().addJobInBackground(new SendUsageEventJob(UrlBuilder.build(UrlBuilder.Resource.EBOOK_LU_ATTEMPTED), event.toString()));

    }
}
