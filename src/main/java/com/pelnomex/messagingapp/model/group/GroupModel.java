/*
 * Holds one group as parsed by the app's Gson from server JSON, together with its metadata
 * (GrpMeta), subscription data (SubsMeta), lesson plan nodes and a member map supplied separately
 * through setMembers. Many getters delegate to meta, so meta must be set before getId,
 * getGroupName, the age helpers or the type checks are called. Membership answers come from two
 * sources: the users and admins id arrays from the JSON, and the UserModel map, whose isAdmin
 * flags drive getAdminMembers, getOnlyMembers and getMembersCount. Counters such as unseen
 * messages, progress and time spent are set by callers after loading, and the time helpers turn
 * raw minutes or milliseconds into day counts and localized strings.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class GroupModel {
    /**
     * One day as a float, 86,400,000 ms, so the day calculations below divide in floating point
     * before ceil or round.
     */
    private static final float ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000f;

    /**
     * Loaded separately for the live group and never part of its JSON.
     */
    private transient HashMap<String, UserModel> members;
    private String[] users, admins;

    /**
     * Start empty; because the class has an implicit no-argument constructor, Gson keeps these
     * defaults when the JSON lacks the keys, but an explicit null in the JSON replaces them.
     */
    private ArrayList<LPNode> lessonPlanNodes = new ArrayList<>();
    private HashMap<String, String> pageIndexMapping = new HashMap<>();
    private String lesPlanId;

    private long totalAts = 0;
    private String[] conferences;
    private String[] lessonPlans;
    private String subscriptionId;
    private String[] pendingInvitations;
    private String[] trainingCompletedBy;

    /**
     * Gson reads and writes this field under the JSON key "luCount"; isHaveResouces is true only
     * when it is above zero.
     */
    @SerializedName("luCount")
    private int resCount = 0;

    private GrpMeta meta;
    @Exclude
    private int unseenMsgs = 0, progress;
    @Exclude
    private int dauCount;
    @Exclude
    private int timeSpendMins;
    @Exclude
    private int trainingHrCompletedByCount;
    private SubsMeta subsMeta;
    /**
     * userJoinOn is the raw join time in milliseconds; userJoinDate holds its day-start form,
     * filled by getUserJoinOn.
     */
    private long userJoinDate;
    private long userJoinOn;
    private boolean isDownloaded;
    private long updatedOn;
    private boolean isSubsExpire;

    @Exclude
    private int confAttended;

    /**
     * Turns the org.json object back into text and parses it with the same Gson instance as the
     * String overload.
     */
    public static GroupModel fromJson(JSONObject group) {
        return fromJson(group.toString());
    }

    public static GroupModel fromJson(String group) {
        return PelnomexApp.gson().fromJson(group, GroupModel.class);
    }

    /**
     * Returns an empty string when updatedOn is zero; otherwise formats the millisecond timestamp
     * as day/month/year with a 12-hour clock and AM/PM marker in the device locale.
     */
    public String getLastActivityTime() {
        if (updatedOn == 0) {
            return "";
        }
        return new SimpleDateFormat("d/M/yyyy h:mm aa", Locale.getDefault()).format(updatedOn);
    }

    /**
     * Throws NullPointerException when meta is absent; getChatId and the other getters that read
     * meta share this requirement.
     */
    public String getId() {
        return meta.getId();
    }


    public GrpMeta getMeta() {
        return meta;
    }

    public String[] getUsers() {
        return users;
    }

    public String[] getAdmins() {
        return this.admins;
    }

    /**
     * Takes the text before the first hyphen, so a name "Sales-North-East" gives "Sales"; a name
     * without a hyphen is returned whole.
     */
    public String getGroupName() {
        String name = meta.getName();

        return name.contains("-") ? name.split("-")[0] : name;
    }

    /**
     * Returns only the segment between the first and second hyphens: "Sales-North-East" gives
     * "North". The -1 limit keeps trailing empty strings, so "Sales-" gives "" instead of failing
     * on index 1.
     */
    public String getGroupCaption() {
        String name = meta.getName();
        return name.contains("-") ? name.split("-", -1)[1] : "";
    }

    /**
     * True when the current user's id is in the users array or is a key in the loaded member map;
     * users must be non-null because Arrays.asList is called on it first.
     */
    public boolean canAccessGroup() {
        return Arrays.asList(users).contains(PelnomexApp.userId())
                || (members != null && members.containsKey(PelnomexApp.userId()));
    }

    /**
     * Subtracts array lengths, e.g. 12 users and 2 admins give 10; both arrays must be non-null.
     */
    public int getActiveUsersCount() {
        return users.length - admins.length;
    }

    public int getTrainingCompletedCount() {
        return trainingCompletedBy.length;
    }

    /**
     * Adds the people who finished training to the count from getActiveUsersCount, e.g. 3 + 10 =
     * 13; trainingCompletedBy must be non-null.
     */
    public int getTotalUserCount() {
        return trainingCompletedBy.length + getActiveUsersCount();
    }

    public String[] getLessonPlans() {
        return lessonPlans;
    }

    /**
     * Any lesson plan id marks a training group; lessonPlans must be non-null or this throws.
     */
    public boolean isTrainingGroup() {
        return lessonPlans.length > 0;
    }

    public ArrayList<LPNode> getLessonPlanNodes() {
        return lessonPlanNodes;
    }

    public void setLessonPlanNodes(ArrayList<LPNode> lessonPlanNodes) {
        this.lessonPlanNodes = lessonPlanNodes;
    }

    public HashMap<String, String> getPageIndexMapping() {
        return pageIndexMapping;
    }

    public void setPageIndexMapping(HashMap<String, String> pageIndexMapping) {
        this.pageIndexMapping = pageIndexMapping;
    }

    public String getLesPlanId() {
        return lesPlanId;
    }

    public void setLesPlanId(String lesPlanId) {
        this.lesPlanId = lesPlanId;
    }

    /**
     * Unlike the other array checks, a null admins array yields false rather than an exception.
     */
    public boolean isUserAdmin(String loginId) {
        return admins != null && Arrays.asList(admins).contains(loginId);
    }

    public void setMembers(HashMap<String, UserModel> members) {
        this.members = members;
    }

    /**
     * Returns a fresh list each call, so callers can change it without touching the member map;
     * the list is empty when no members were set.
     */
    public ArrayList<UserModel> getAllMembers() {
        if (members != null) {
            return new ArrayList<>(members.values());
        }
        return new ArrayList<>();
    }

    public ArrayList<String> getAllMemberLoginId() {
        ArrayList<String> loginIds = new ArrayList<>();
        for (UserModel user : getAllMembers()) {
            loginIds.add(user.getLoginId());
        }
        return loginIds;
    }

    /**
     * Filters by each UserModel's own isAdmin flag, not by the admins id array, so the two sources
     * can give different answers.
     */
    public ArrayList<UserModel> getAdminMembers() {
        ArrayList<UserModel> adminMembers = new ArrayList<>();

        for (UserModel member : getAllMembers()) {
            if (member.isAdmin()) {
                adminMembers.add(member);
            }
        }
        return adminMembers;
    }

    /**
     * Removes the admin subset from a fresh copy of all members; both lists hold the same
     * UserModel references taken from the map, so removeAll can match them by identity.
     */
    public ArrayList<UserModel> getOnlyMembers() {
        ArrayList<UserModel> onlyMembers = getAllMembers();
        onlyMembers.removeAll(getAdminMembers());
        return onlyMembers;
    }

    /**
     * Non-admin count from the member map, e.g. 15 members with 3 admins give 12; returns 0 before
     * setMembers.
     */
    public int getMembersCount() {
        return getAllMembers().size() - getAdminMembers().size();
    }

    /**
     * Looks up each id through getMember and skips ids with no match, so the result keeps input
     * order but can be shorter than the input.
     */
    public ArrayList<UserModel> getMembers(ArrayList<String> loginIds) {
        ArrayList<UserModel> foundMembers = new ArrayList<>();
        for (String loginId : loginIds) {
            UserModel member = getMember(loginId);
            if (member != null) {
                foundMembers.add(member);
            }
        }
        return foundMembers;
    }

    /**
     * Same lookup as getMembers, but also drops members whose isAdmin flag is set.
     */
    public ArrayList<UserModel> getOnlyMembers(ArrayList<String> loginIds) {
        ArrayList<UserModel> onlyMembers = new ArrayList<>();
        for (String loginId : loginIds) {
            UserModel onlyMember = getMember(loginId);
            if (onlyMember != null && !onlyMember.isAdmin()) {
                onlyMembers.add(onlyMember);
            }
        }
        return onlyMembers;
    }

    /**
     * Returns null while the map is missing or empty, even for the current user. Otherwise an id
     * matching the logged-in user, ignoring case, returns the app's own user model instead of the
     * map entry; a null loginId throws.
     */
    public UserModel getMember(String loginId) {
        if (members == null || members.isEmpty()) {
            return null;
        }
        if (loginId.equalsIgnoreCase(PelnomexApp.userModel().getId())) {
            return PelnomexApp.userModel();
        }
        return members.get(loginId);
    }

    /**
     * The literal id "bot" is named "Bot" without a lookup; unknown ids and an unloaded member map
     * give an empty string.
     */
    public String getMemberName(String loginId) {
        if (loginId.equals("bot")) {
            return "Bot";
        }
        UserModel member = getMember(loginId);
        if (member != null) {
            return member.getName();
        }
        return "";
    }

    public int getResCount() {
        return resCount;
    }

    public boolean isHaveResouces() {
        return getResCount() > 0;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String[] getPendingInvitations() {
        return pendingInvitations;
    }

    /**
     * Gives 0 when no pending invitations were parsed.
     */
    public int getPendingInvitationCount() {
        return pendingInvitations != null ? pendingInvitations.length : 0;
    }

    public int getTrainingHrCompletedByCount() {
        return trainingHrCompletedByCount;
    }

    public int getUnseenMsgs() {
        return unseenMsgs;
    }

    /**
     * Chat key is the group id with a "ch_" prefix, e.g. id g42 gives ch_g42.
     */
    public String getChatId() {
        return "ch_" + getId();
    }

    public void setUnseenMsgs(int unseenMsgs) {
        this.unseenMsgs = unseenMsgs;
    }

    public int getDauCount() {
        return dauCount;
    }

    public void setDauCount(int dauCount) {
        this.dauCount = dauCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTimeSpendMins() {
        return timeSpendMins;
    }

    /**
     * Under the isIiiApp build with subscription data, the subscription's required minutes are
     * used; otherwise requiredTimeSpent is converted by getRequiredTimeMins.
     */
    public int getTotalTimeMins() {
        if (PelnomexUtils.isIiiApp() && subsMeta != null) {

            return subsMeta.getReqTrainingMins();
        }
        return getRequiredTimeMins();
    }

    public int getRequiredTimeSpent() {
        return meta.getRequiredTimeSpent();
    }

    /**
     * Formats the subscription's expiry milliseconds as day and full month name in the device
     * locale, with no year; empty when there is no subscription data.
     */
    public String getTrainingExpiryDate() {
        if (subsMeta != null) {
            return new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(subsMeta.getTrainingExpiryDate()));
        }
        return "";
    }

    /**
     * Multiplies meta's requiredTimeSpent by 60, e.g. 2 becomes 120, which getTotalTimeMins
     * returns as minutes.
     */
    public int getRequiredTimeMins() {
        return meta.getRequiredTimeSpent() * 60;
    }

    public SubsMeta getSubsMeta() {
        return subsMeta;
    }

    public void setSubsMeta(SubsMeta subsMeta) {
        this.subsMeta = subsMeta;
    }

    /**
     * Under 60 minutes shows whole minutes; otherwise hours truncated to one decimal: 95 minutes
     * gives floor(950 / 60 = 15.83) = 15, then 15 / 10 = 1.5.
     */
    public String getTimeSpendMinsString() {
        if (timeSpendMins < 60) {
            return PelnomexApp.getPelnomexString(R.string._min, timeSpendMins);
        } else {
            return PelnomexApp.getPelnomexString(R.string._hrs, (Math.floor((10 * timeSpendMins) / 60f)) / 10);
        }
    }

    /**
     * totalAts is in milliseconds and toMinutes truncates, e.g. 5,430,000 ms is 90 minutes, shown
     * as 1.5 hours by the same one-decimal truncation as getTimeSpendMinsString.
     */
    public String getTotalAtsMinsString() {
        long totalAtsInMins = TimeUnit.MILLISECONDS.toMinutes(totalAts);
        if (totalAtsInMins < 60) {
            return PelnomexApp.getPelnomexString(R.string._min, totalAtsInMins);
        } else {
            return PelnomexApp.getPelnomexString(R.string._hrs, (Math.floor((10 * totalAtsInMins) / 60f)) / 10);
        }
    }

    public void setTimeSpendMins(int timeSpendMins) {
        this.timeSpendMins = timeSpendMins;
    }

    public void setConfAttended(int confAttended) {
        this.confAttended = confAttended;
    }

    public int getConfAttended() {
        return confAttended;
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    public boolean isBroadCastGroup() {
        return meta.isBroadCastGroup();
    }

    public boolean isClassRoomGroup() {
        return meta.isClassroomGroup();
    }

    public boolean isUserAdmin() {
        return isUserAdmin(PelnomexApp.userId());
    }

    /**
     * Whole days since registration, rounded up: 36 hours elapsed is 1.5 days and gives 2. The
     * start is the subscription's registration date under the isIiiApp build when subscription
     * data exists, otherwise the day start from getUserJoinOn.
     */
    public int getUserAge() {
        long currentDate = PelnomexUtils.currentTimeStamp();
        long regDate = PelnomexUtils.isIiiApp() && subsMeta != null ? subsMeta.getRegDate() : getUserJoinOn();

        return (int) Math.ceil((currentDate - regDate) / ONE_DAY_IN_MILLIS);
    }

    /**
     * Subscription span in days, rounded to nearest, e.g. 29.6 days gives 30; without subscription
     * data the value comes from meta.
     */
    public int getUserMaxAge() {
        if (PelnomexUtils.isIiiApp() && subsMeta != null) {
            return Math.round((subsMeta.getTrainingExpiryDate() - subsMeta.getRegDate()) / ONE_DAY_IN_MILLIS);
        }
        return meta.getUserMaxAge();
    }

    /**
     * Days since the group's start, rounded up, using getStartDateInMillis, which falls back to
     * the creation time.
     */
    public int getGroupAge() {
        return (int) Math.ceil((PelnomexUtils.currentTimeStamp() - meta.getStartDateInMillis()) / ONE_DAY_IN_MILLIS);
    }

    /**
     * Days from start to expiry, rounded up, with both values taken as milliseconds.
     */
    public int getGroupMaxAge() {
        return (int) Math.ceil((meta.getExpiry() - meta.getStartDateInMillis()) / ONE_DAY_IN_MILLIS);
    }

    public String[] getConferences() {
        return conferences;
    }

    /**
     * conferences must be non-null or this throws.
     */
    public int getConferencesCount() {
        return conferences.length;
    }

    public int getResourceDelHour() {
        return meta.getResourceDelHour();
    }

    public long getUserJoinOn() {

        // Zero means the join day has not been worked out yet. It is computed once from userJoinOn
        // and then cached until setUserJoinOn clears it.
        if (userJoinDate == 0) {
            // Calendar.getInstance uses the device's default time zone, so the day boundary is
            // local midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(userJoinOn));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            this.userJoinDate = cal.getTimeInMillis();
        }
        return userJoinDate;
    }

    public void setUserJoinOn(long userJoinOn) {
        this.userJoinOn = userJoinOn;
        // Drops the cached join day so getUserJoinOn works it out again from the new value.
        this.userJoinDate = 0;
    }

    public int getGroupIcon() {
        return meta.getGroupIcon();
    }

    public boolean isSelfLearningGroup() {
        return meta.isSelfLearningGroup();
    }

    public boolean isConferenceGroup() {
        return meta.isConferenceGroup();
    }

    public boolean isOperationsGroup() {
        return meta.isOperationsGroup();
    }

    public boolean isPublishByDay() {
        return meta.isPublishByDay();
    }

    /**
     * Snapshot for offline storage built from the first lesson plan id, the resource count,
     * subscription expiry and validity, and the current time; it needs a non-empty lessonPlans
     * array and non-null subsMeta, otherwise it throws.
     */
    public OfflineGroup offlineGroup() {
        return new OfflineGroup(meta.getId(),
                meta.getName(),
                meta.getParent(),
                lessonPlans[0], "",
                resCount,
                subsMeta.getTrainingExpiryDate(),
                System.currentTimeMillis(),
                subsMeta.getTrainingValidityDays(),
                false, new ArrayList<>());
    }

    public boolean isSubsExpire() {
        return isSubsExpire;
    }

    public void setSubsExpire(boolean subsExpire) {
        isSubsExpire = subsExpire;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }
}
