/*
 * Static helpers shared across the app: Firebase Realtime Database path builders rooted at the
 * current org id, time, percentage and text formatting, a signed request key, toasts and dialogs,
 * notifications, and file paths for offline resources. initialize(context) must run before any
 * method that reads mContext, such as the toasts, dialogs, isOnline, generateUUID,
 * currentVersionCode and openAppPage. The offline, network-error, force-update and permission
 * dialogs all share the offlineDialog slot, so at most one of them is on screen. syncServerTime
 * fills serverOffset asynchronously, and currentServerTimeStamp reads it.
 */
package com.pelnomex.messagingapp.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.OfflineGroupsActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PelnomexUtils {
    /**
     * Set only by initialize. The dialog and toast helpers build on it, and showNetworkErrorAlert
     * casts it to AppCompatActivity, so for that path it must be an activity.
     */
    private static Context mContext;
    /**
     * Last toast shown here, kept so the next showToast can cancel it and at most one of these
     * toasts is visible.
     */
    private static Toast toast;
    /**
     * Single slot shared by every dialog helper below. Each returns early while the current dialog
     * is showing, so a second request made meanwhile is dropped, not queued.
     */
    private static AlertDialog offlineDialog;
    public static ArrayList<LPMeta> allChildNodes;
    /**
     * Milliseconds to add to the local clock to estimate server time. It stays 0 until the first
     * syncServerTime callback arrives.
     */
    private static long serverOffset;

    /**
     * Switches the shared context, normally on each new screen, and discards any dialog bound to
     * the previous one. dismiss() can throw IllegalArgumentException when that dialog's window is
     * already detached, so the exception is logged and setup continues.
     */
    public static void initialize(Context context) {
        mContext = context;

        try {
            if(offlineDialog != null && offlineDialog.isShowing()) {
                offlineDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Cleared even if dismissal failed, so the next dialog request builds a fresh dialog on
        // the new context instead of being blocked by a stale isShowing() check.
        offlineDialog = null;
    }

    public static void showToast(int message_id, boolean shortAlert) {

        // Resolves the string resource through the context stored by initialize.
        String toastMsg = mContext.getString(message_id);
        showToast(toastMsg, shortAlert);
    }

    public static void showToast(String toastMsg, boolean shortAlert) {
        int duration = shortAlert ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

        // Cancelling the previous toast makes a new message replace the old one at once rather
        // than wait in the system queue behind it.
        if(toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(mContext, toastMsg, duration);
        toast.show();
    }

    /**
     * Uses the context passed in, not mContext, and does not touch offlineDialog, so it can appear
     * on top of the shared dialogs. A title_id of 0 falls back to the app name, and the OK button
     * has a null listener, so tapping it only closes the dialog.
     */
    public static void showAlert(Context context, int title_id, int message_id) {
        if(title_id == 0) {
            title_id = R.string.app_name;
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(title_id))
                .setMessage(context.getString(message_id))
                .setPositiveButton(R.string.ok, null)
                .create();

        dialog.show();
    }

    /**
     * Each call makes a new random UUID and overwrites PARAM_APP_ID in the default shared
     * preferences. apply() writes in the background, and the value is returned right away.
     */
    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("PARAM_APP_ID", uuid)
                .apply();

        return uuid;
    }

    /**
     * Every builder below starts at the child named by the current org id, so that id must be set
     * first, and each argument must be a valid Firebase key. For example, userId "u1" and
     * receiverId "u2" give <org>/userChats/u1/u2.
     */
    public static DatabaseReference firebaseForUserChats(String userId, String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("userChats")
                .child(userId).child(receiverId);
    }

    public static DatabaseReference firebaseForExpertHelp(String userId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("expertHelp")
                .child(userId);
    }

    public static DatabaseReference firebaseForChatMessages(String senderId, String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("chatMessages")
                .child(senderId).child(receiverId);
    }

    /**
     * Per-pair metadata lives under info/<senderId>/<receiverId>. The next builder points at the
     * "rp" child of this same node.
     */
    public static DatabaseReference firebaseForGroupChatMeta(String senderId, String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(receiverId);
    }

    public static DatabaseReference firebaseForSeenTimestampUpdate(String senderId, String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(receiverId).child("rp");
    }

    /**
     * Group-wide data sits under info/<id>/<id>, with the same id used twice. Presence, daily
     * active members and the conference participant entry hang off that node. The progress and
     * time-spent builders below also insert the current user id, so each user reads and writes
     * only their own analytics subtree.
     */
    public static DatabaseReference firebaseForUserPresence(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("tr").child("presence");
    }

    public static DatabaseReference firebaseForDAU(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("yesterday").child("active_members");
    }

    public static DatabaseReference firebaseForProgress(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("user_analytics").child(PelnomexApp.userId())
                .child("lu_attempts");
    }

    public static DatabaseReference firebaseForTimeSpend(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("user_analytics").child(PelnomexApp.userId())
                .child("time_spent");
    }

    public static DatabaseReference firebaseForConferenceParticipants(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("tr").child("participants")
                .child(PelnomexApp.userId());
    }

    /**
     * Fills in the current user id as the sender and delegates to the two-argument overload.
     */
    public static DatabaseReference firebaseForMemberAssessmentInfo(String assessmentId) {
        return firebaseForMemberAssessmentInfo(PelnomexApp.userId(), assessmentId);
    }

    public static DatabaseReference firebaseForMemberAssessmentInfo(String senderId, String pollId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(pollId);
    }

    /**
     * Builds exactly the same path as the member overload above. The admin and member names do not
     * change the location.
     */
    public static DatabaseReference firebaseForAdminAssessmentInfo(String senderId, String pollId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(pollId);
    }

    /**
     * Keyed by the current user and a message id, so each user keeps separate milestone info per
     * message.
     */
    public static DatabaseReference firebaseForMemberMilestoneInfo(String messageId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(PelnomexApp.userId()).child(messageId);
    }

    /**
     * Points at the same "rp" node as the seen-timestamp builder when the sender and receiver are
     * the same group id.
     */
    public static DatabaseReference firebaseForAdminMilestoneInfo(String receiverId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("rp");
    }

    /**
     * Seen count for one message, stored under that message's "tr" child beside the message info
     * that the next builder returns.
     */
    public static DatabaseReference firebaseForChatMsgSeenCount(String senderId, String messageId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(messageId)
                .child("tr").child("noOfSeen");
    }

    public static DatabaseReference firebaseForChatMsgUserInfo(String senderId, String messageId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(senderId).child(messageId);
    }

    public static DatabaseReference firebaseForLuAnalytics(String receiverId, String entityId) {
        return FirebaseDatabase.getInstance().getReference()
                .child(PelnomexApp.orgId()).child("info")
                .child(receiverId).child(receiverId)
                .child("luAnalytics").child(entityId);
    }

    /**
     * Maps "svg-2" through "svg-12" to their drawables. Any other name, including "svg-1" and
     * unknown names, falls back to svg_1. A null name throws NullPointerException because switch
     * on a String dereferences it.
     */
    public static int avatarResourceFromName(String avatarName) {
        switch(avatarName) {
            case "svg-2":
                return R.drawable.svg_2;
            case "svg-3":
                return R.drawable.svg_3;
            case "svg-4":
                return R.drawable.svg_4;
            case "svg-5":
                return R.drawable.svg_5;
            case "svg-6":
                return R.drawable.svg_6;
            case "svg-7":
                return R.drawable.svg_7;
            case "svg-8":
                return R.drawable.svg_8;
            case "svg-9":
                return R.drawable.svg_9;
            case "svg-10":
                return R.drawable.svg_10;
            case "svg-11":
                return R.drawable.svg_11;
            case "svg-12":
                return R.drawable.svg_12;
            default:
                return R.drawable.svg_1;
        }
    }

    public static String getRelativeTimeString(long timestamp) {

        // Sets the process-wide default time zone to the user's zone before formatting, so the
        // span text is built against that zone. The change stays in effect for all later date code
        // in the process. Without a user model, the existing default is left as is.
        if(PelnomexApp.userModel() != null)
            TimeZone.setDefault(PelnomexApp.userModel().getUserTimeZone());
        // Produces text such as "5 minutes ago", measured from the current time to the given
        // epoch-millisecond timestamp.
        return DateUtils.getRelativeTimeSpanString(PelnomexApp.getInstance(), timestamp).toString();
    }

    public static long currentTimeStamp() {
        return System.currentTimeMillis();
    }

    public static long currentTimeStampPlus4Hours() {
        // 1000 * 60 * 60 * 4 = 14,400,000 ms, which fits in an int, so the int multiplication does
        // not overflow before it is widened to long.
        return currentTimeStamp() + (1000 * 60 * 60 * 4);
    }

    /**
     * The key is the lowercase hex MD5 of: one of two fixed prefixes chosen by isDevApp, the
     * current user id, the timestamp in decimal, and the version number 2. A server checking it
     * must build the same string from the same timestamp. If MD5 is unavailable, the result is an
     * empty string.
     */
    public static String getSignedKey(long timeStamp) {
        int version = 2;
        String keyStr = ((isDevApp() ? "Y3ZyQG1Abg==" : "UGxAbmV0QXZyaTA="))
                + PelnomexApp.userId() + String.valueOf(timeStamp)
                + String.valueOf(version);

        String md5StringKey;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII user ids hash according
            // to that charset.
            md5.update(keyStr.getBytes());
            byte[] digest = md5.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff". The loop
                // below left-pads single digits, so 0x0A becomes "0a" and the output is always 32
                // characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aDigest));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }

            md5StringKey = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5StringKey = "";
        }
        return md5StringKey;
    }

    /**
     * Rounds to a whole percentage: 7 of 9 gives 77.78, which becomes 78.0. A total of 0 or less
     * returns 0, which avoids dividing by zero.
     */
    public static float percentageOrZero(int correct, int total) {
        if (total > 0) {
            return Math.round(correct / (float) total * 100);
        } else {
            return 0;
        }
    }


    /**
     * Same rounding as percentageOrZero, but an empty or negative total counts as 100 percent. For
     * example, 0 of 0 gives 100.
     */
    public static float percentageOrFull(int correct, int total) {
        if (total > 0) {
            return Math.round(correct / (float) total * 100);
        } else {
            return 100;
        }
    }


    public static void syncServerTime() {
        // Going offline and back online forces a new connection, so the server refreshes its
        // time-offset estimate before it is read.
        FirebaseDatabase.getInstance().goOffline();
        FirebaseDatabase.getInstance().goOnline();
        // Reads the offset once. The value arrives later on the callback, so
        // currentServerTimeStamp keeps using the previous offset until then. onCancelled leaves
        // the offset unchanged.
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                serverOffset = (Long) snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Local time plus the last known offset. For example, a local 1,000,000 with an offset of -250
     * gives 999,750.
     */
    public static long currentServerTimeStamp() {
        return (currentTimeStamp() + serverOffset);
    }

    /**
     * Takes the extension from the URL and asks the system MIME map for its type. Returns null
     * when no type is known for that extension.
     */
    public static String getMIMEType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Loads the whole file into memory. It returns null on any IOException, including a missing
     * file or one too large for an array.
     */
    public static byte[] readFileBytes(File file) {
        byte[] data = null;
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                // Get and check length
                long longlength = f.length();
                // A length of 2^31 bytes or more changes value when cast to int. For example,
                // 3,000,000,000 becomes negative, so the mismatch check rejects it before an array
                // is allocated.
                int length = (int) longlength;
                if (length != longlength)
                    throw new IOException("File size >= 2 GB");

                // Read file
                data = new byte[length];
                f.readFully(data);
            } finally {
                // Runs whether or not readFully succeeds, so the file handle is closed on every
                // path.
                f.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * A plain substring test: any id containing "ch_gr" counts as a group chat.
     */
    public static boolean isGroupChat(String discussionId) {
        return discussionId.contains("ch_gr");
    }

    /**
     * Returns the first constant whose name matches case-insensitively, so "active" finds ACTIVE.
     * Returns null when none match.
     */
    public static <T extends Enum<?>> T searchEnum(Class<T> enumeration, String search) {
        for (T each : enumeration.getEnumConstants()) {
            if (each.name().compareToIgnoreCase(search) == 0) {
                return each;
            }
        }

        return null;
    }

    public static String getUserIdFromChatId(String chatId) {
        // Expert chat ids lose every "ex_" occurrence, since replace removes all matches, not just
        // a leading one.
        if(chatId.contains("ex_")) {
            return chatId.replace("ex_", "");
        }

        // Drops the first three characters, then splits on underscores. For "ch_u1_u2", that
        // yields ["u1", "u2"]. If the current user is "u1", the result is "u2"; otherwise it is
        // "u1". Only the first two parts are considered, and this branch needs a non-null user
        // model.
        String[] ids = chatId.substring(3).split("_");
        if(ids.length == 1) {
            return ids[0];
        } else if(ids[0].equals(PelnomexApp.userModel().getId())) {
            return ids[1];
        } else {
            return ids[0];
        }
    }

    public static String getVideoIdFromYoutubeUrl(String url) {
        String videoId = null;
        // Group 7 captures the run of characters after a marker such as "youtu.be/", "embed/" or
        // "watch?v=", up to the next '#', '&' or '?'. For "watch?v=abcdefghijk&t=5", it captures
        // "abcdefghijk". Only an 11-character capture is accepted; otherwise the result is null.
        String regex = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/\\w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";

        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(url);

        if(matcher.find() && matcher.group(7).length() == 11){
            videoId = matcher.group(7);
        }

        return videoId;
    }

    public static boolean isValidYoutubeUrl(String url) {
        // Uses the same pattern and 11-character rule as getVideoIdFromYoutubeUrl. Keep the two in
        // step so a URL that validates here always yields an id there.
        String regex = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/\\w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(url);

        return matcher.find() && matcher.group(7).length() == 11;
    }

    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getTimeString(long timeMillis) {
        // Converts to fractional minutes. For example, 5,430,000 ms is 90.5 minutes, which becomes
        // "1 hr 30 mins" because both parts are truncated.
        float timeSpendMins = (timeMillis / 1000f) / 60;
        if (timeSpendMins < 1) {
            return "<1 mins";
        } else if (timeSpendMins > 60) {
            int hr = (int) (timeSpendMins / 60);
            int mins = (int) (timeSpendMins % 60);
            return hr + " hr " + mins + " mins";
        } else {
            return Math.round(timeSpendMins) + " mins";
        }
    }

    public static int millisToMins(long millis) {
        // Integer division drops the leftover milliseconds first. For example, 119,999 ms becomes
        // 119 s, then 1.98 minutes, then 1.
        return (int) Math.floor((millis / 1000) / 60f);
    }

    /**
     * These checks compare the configured app id with fixed org ids. isDevApp also selects the
     * prefix in getSignedKey.
     */
    public static boolean isDevApp() {
        return PelnomexApp.appConfig().getId().equals("org1");
    }

    public static boolean isIiiApp() {
        return PelnomexApp.appConfig().getId().equals("org2");
    }

    public static boolean isSriChaitanyaApp() {
        return PelnomexApp.appConfig().getId().equals("org49") ||
                PelnomexApp.appConfig().getId().equals("org50");
    }

    public static String getUserAgent() {
        // If a put fails, the exception is logged and the object is returned with whatever keys
        // were added before the failure.
        JSONObject userAgent = new JSONObject();
        try {
            userAgent.put("deviceInfo", getDeviceInfo());
            userAgent.put("androidVersion", getAndroidVersion());
            userAgent.put("userLocation", PelnomexApp.getLocation());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userAgent.toString();
    }

    public static String getUserIpAddress() {
        try {
            // Returns the first non-loopback address in enumeration order, which may be IPv4 or
            // IPv6. Returns an empty string if none exists or enumeration throws.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return "";
    }

    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, and the result is false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static void showOfflineAlert(boolean isUserPresent) {
        if(offlineDialog != null && offlineDialog.isShowing()) {
            return;
        }

        // Not cancelable, so the user must tap a button. The settings button opens Wi-Fi settings.
        offlineDialog = new AlertDialog.Builder(mContext).setTitle(R.string.offline_alert_title)
                .setMessage(R.string.offline_alert_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                }).setNegativeButton(isUserPresent && PelnomexApp.appConfig().isDownloadEnabled() ?
                        R.string.view_offline_content : R.string.exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isUserPresent && PelnomexApp.appConfig().isDownloadEnabled()) {
                            showOfflineContent();
                        } else {
                            dialog.dismiss();
                            exitApp();
                        }
                    }
                }).create();

        offlineDialog.show();
    }

    private static void showOfflineContent() {
        // Started from the shared context, so it uses whatever screen initialize last stored.
        Intent intent = new Intent(mContext, OfflineGroupsActivity.class);
        mContext.startActivity(intent);
    }

    public static void showNetworkErrorAlert(DialogInterface.OnClickListener reloadListener, DialogInterface.OnClickListener cancelListener) {
        if(offlineDialog != null && offlineDialog.isShowing()) {
            return;
        }

        // Also skips the dialog when the stored activity is finishing or destroyed, because a
        // dialog cannot be attached to a window that is going away. The cast requires mContext to
        // be an AppCompatActivity.
        if(((AppCompatActivity) mContext).isFinishing() || ((AppCompatActivity) mContext).isDestroyed()) {
            return;
        }

        // Retry and cancel behaviour comes entirely from the caller's listeners. The dialog itself
        // only shows the message.
        offlineDialog = new AlertDialog.Builder(mContext).setTitle(R.string.load_error_title)
                .setMessage(R.string.load_error_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.reload, reloadListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .create();

        offlineDialog.show();
    }


    public static void showForceUpdateDialog() {
        if(offlineDialog != null && offlineDialog.isShowing()) {
            return;
        }

        // Offers only an update button and cannot be cancelled, so the back key and outside taps
        // do not close it.
        offlineDialog = new AlertDialog.Builder(mContext).setTitle(R.string.update_alert_title)
                .setMessage(R.string.update_alert_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppPage();
                    }
                }).create();

        offlineDialog.show();
    }

    private static void exitApp() {
        // Launches the home screen, so the app goes to the background. No activity is finished
        // here.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(homeIntent);
    }

    public static void showStorageDeniedDialog(Activity context) {
        // The request code comes back to the activity's onActivityResult after the user returns
        // from app settings: 1010 for storage, 1011 for recording and 1005 for contacts. The
        // storage variant passes no cancel listener.
        showPermissionDeniedDialog(R.string.storage_permission_alert_msg, context,
                1010, null);
    }

    public static void showRecordDeniedDialog(AppCompatActivity context, DialogInterface.OnCancelListener listener) {
        showPermissionDeniedDialog(R.string.record_permission_alert_msg, context,
                1011, listener);
    }

    public static void showContactDeniedDialog(AppCompatActivity context, DialogInterface.OnCancelListener listener) {
        showPermissionDeniedDialog(R.string.contact_permission_alert_msg, context,
                1005, listener);
    }

    private static void showPermissionDeniedDialog(int messageId, Activity context, int appSettingsReqCode,
                                                  DialogInterface.OnCancelListener cancelListener) {
        if(offlineDialog != null && offlineDialog.isShowing()) {
            return;
        }

        // Shares the offlineDialog slot, so it is skipped while an offline, error or update dialog
        // is showing.
        offlineDialog = new AlertDialog.Builder(context).setTitle(R.string.permission_alert_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's name opens its own details page, where
                        // the user can grant the permission.
                        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivityForResult(intent, appSettingsReqCode);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls cancel() rather than dismiss() so the caller's OnCancelListener also runs
                // on the button, just as it does for the back key.
                dialog.cancel();
            }
        }).setOnCancelListener(cancelListener).create();

        offlineDialog.show();
    }

    public static int currentVersionCode() {
        int version = 0;
        try {
            // Returns 0 if the package lookup fails.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String trimPhoneNo(String phone) {
        // For "+91 98765 43210", removing the prefix and trimming leaves "98765 43210", and
        // stripping non-digits gives "9876543210". "+91" is removed only when it is the very first
        // character, and only one leading 0 is dropped, so "09876543210" also gives "9876543210".
        phone = phone.replaceFirst("^\\+91", "");
        phone = phone.trim();
        phone = phone.replaceFirst("^0", "");
        phone = phone.trim();
        phone = phone.replaceAll("\\D+","");

        return phone;
    }

    public static boolean isIndianPhone(String phone) {
        // Requires exactly ten digits starting with 7, 8 or 9. Spaces or a country code fail the
        // match, so normalise with trimPhoneNo first.
        Pattern pattern = Pattern.compile("^[789]\\d{9}$");
        Matcher matcher = pattern.matcher(phone);

        return matcher.matches();
    }

    public static void openAppPage() {
        try {
            // The market: scheme is handled by an installed store app. Without one,
            // ActivityNotFoundException falls back to the store's web page over https.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                            mContext.getPackageName())));

        }
    }

    public static Bundle fcmDataToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // Copies each string entry unchanged. An empty map gives an empty bundle.
        for(Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return bundle;
    }

    private static int generateNotifId() {
        // Keeps the last five digits of the current epoch milliseconds, so ids run from 0 to
        // 99999. A time ending in ...00042 gives 42, and ids repeat every 100,000 ms.
        String notifId = String.valueOf(new Date().getTime());

        return Integer.valueOf(notifId.substring(notifId.length() - 5));
    }

    /**
     * For example, groupId "g1" and chatId "c7" give the tag "g1_c7". cancelChatNotification
     * rebuilds the same tag.
     */
    public static String generateNotifTag(String groupId, String chatId) {
        return groupId + "_" + chatId;
    }

    public static void postNotification(Context context, int id, String title, String message,
                                        String notifyTag, PendingIntent intent) {

        // On Android 8.0 and later, the channel named by notif_channel_id must already exist, via
        // createNotificationChannel, or the notification is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id));
        mBuilder.setLights(Color.argb(255,30,136,255), 1000, 1000);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setSmallIcon(R.drawable.ic_logo_white);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setContentIntent(intent);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        // Removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        // Chat notifications share the fixed id 1000; others get a fresh id
        int notificationId = id != 1000 ? generateNotifId() : id;
        // A post with the same tag and id replaces the earlier one. Chat posts that share the id
        // 1000 and a per-chat tag therefore replace each other, while others stack.
        NotificationManagerCompat.from(context)
                .notify(notifyTag, notificationId, mBuilder.build());
    }

    /**
     * Needs the same tag and id that were used to post. postNotification replaces every id except
     * 1000 with a generated one that it does not return.
     */
    public static void cancelNotification(Context context, int id, String notifyTag) {
        NotificationManagerCompat.from(context)
                .cancel(notifyTag, id);
    }

    /**
     * NotificationChannel exists only from API 26, so callers must run this only on Android 8.0 or
     * later. Creating a channel whose id already exists does not create a duplicate.
     */
    public static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notif_channel_id),
                context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notif_channel_desc));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static void setEditTextMaxLength(EditText editText, int length) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        // Replaces every filter already on the field with just this length limit.
        editText.setFilters(FilterArray);
    }

    public static void cancelChatNotification(Context context, String groupId, String chatId) {
        String notifyTag = generateNotifTag(groupId, chatId);

        // Uses the fixed id 1000 and the tag from generateNotifTag, matching how postNotification
        // posts chat notifications.
        NotificationManagerCompat.from(context)
                .cancel(notifyTag, 1000);
    }

    public static String offlineResourcePath(Context context, String id) {
        // Index 0 is the primary external storage's app-specific Downloads directory. The path is
        // <dir>/<id>.ftr.
        return ContextCompat.getExternalFilesDirs(context,
                Environment.DIRECTORY_DOWNLOADS)[0].getAbsolutePath() + File.separator
                + id + ".ftr";
    }

    public static String decryptedResourcePath(Context context, String path) {
        // Strips every character except letters, digits, dots and hyphens, and adds a "temp_"
        // prefix. For example, "a/b c.mp4" becomes "temp_abc.mp4" in the app's private data
        // directory.
        String fileName = "temp_"+ path.replaceAll("[^a-zA-Z0-9.-]", "");
        return ContextCompat.getDataDir(context).getAbsolutePath() + File.separator + fileName;
    }

    public static String offlineVoiceNoteFilePath(Context context, String messageId) {
        File voiceNotesDir = new File(ContextCompat.getExternalFilesDirs(context,
                Environment.DIRECTORY_DOWNLOADS)[0].getAbsolutePath() + File.separator + "VoiceNotes/");
        // Creates the VoiceNotes subdirectory on first use, so callers can write to the returned
        // path straight away.
        if (!voiceNotesDir.exists()) {
            voiceNotesDir.mkdirs();
        }

        return voiceNotesDir.getAbsolutePath() + File.separator
                + messageId + ".ftr";
    }
}
