/*
 * Application subclass that holds the app's shared services in one process-wide instance. onCreate
 * stores the instance in a static field, builds two job managers, initialises helpers, tags
 * Crashlytics, opens the shared greenDAO session and registers three local broadcast receivers.
 * The static helpers reach everything through getInstance(), so they only work after onCreate has
 * run. Network traffic goes through three lazily created Volley queues. Config and user data are
 * cached in static fields and written through to the shared database, and a second, per-user
 * database session opens once a user id is known.
 */
package com.pelnomex.messagingapp.app;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DaoMaster;
import com.pelnomex.messagingapp.dao.DaoSession;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.receivers.ChatFcmReceiver;
import com.pelnomex.messagingapp.receivers.GroupHomeFcmReceiver;
import com.pelnomex.messagingapp.receivers.HomeFcmReceiver;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper;
import com.pelnomex.messagingapp.utils.network.LruBitmapCache;
import com.pelnomex.messagingapp.utils.network.OkHttp3Stack;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.util.TimeZone;

public class PelnomexApp extends Application {
    private static final String TAG = "PelnomexApp";

    /**
     * Each JobManager gets its own id so the two queues keep their persisted jobs apart; the ids
     * must stay distinct.
     */
    private static final String JOB_MAN_ID = "JOB_MAN_ID";
    private static final String JOB_MAN_ID_VOICE_NOTE_DOWNLOAD = "JOB_MAN_ID_VOICE_NOTE_DOWNLOAD";
    private static PelnomexApp mInstance;
    /**
     * Session over the per-user database: null until setupUserDaoSession runs, and set back to
     * null by logout.
     */
    private DaoSession userResDaoSession;
    private DaoSession daoSession;
    private JobManager jobManager;
    private JobManager voiceNoteDownloadJobManager;
    private RequestQueue mRequestQueue;
    private RequestQueue mEventRequestQueue;
    private RequestQueue mVoiceNoteReqQueue;
    private ImageLoader mImageLoader;

    /**
     * Static state shared by every screen in the process; the two selected models record the team
     * and group the user is currently in.
     */
    private static Location mLocation;
    private static AppConfig appConfig;
    private static UserModel userModel;
    private static TeamModel selectedTeamModel;
    private static GroupModel selectedGroupModel;
    private static Gson gson;

    public static synchronized PelnomexApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any other use of the FirebaseDatabase instance, or the call throws;
        // with persistence off, no database data is cached on disk.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
        // Assigned before the setup calls below, because they and any static helper rely on
        // getInstance().
        mInstance = this;
        gson = new Gson();
        jobManager = new JobManager(new Configuration.Builder(this)
                .id(JOB_MAN_ID)
                .build());
        voiceNoteDownloadJobManager = new JobManager(new Configuration.Builder(this)
                .id(JOB_MAN_ID_VOICE_NOTE_DOWNLOAD)
                .build());
        PelnomexUtils.initialize(this);
        setupCrashlytics();
        setupDaoSession();
        registerFcmReceivers();
    }

    /**
     * The receivers are registered with LocalBroadcastManager, so they only receive intents
     * broadcast in-process through it with exactly these actions.
     */
    private void registerFcmReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.ebook.messagingapp.OPEN_HOME");
        LocalBroadcastManager.getInstance(this).registerReceiver(new HomeFcmReceiver(), intentFilter);

        IntentFilter intentFilterGroup = new IntentFilter("com.ebook.messagingapp.OPEN_GROUP_HOME");
        LocalBroadcastManager.getInstance(this).registerReceiver(new GroupHomeFcmReceiver(), intentFilterGroup);

        IntentFilter intentFilterChat = new IntentFilter("com.ebook.messagingapp.OPEN_CHAT");
        LocalBroadcastManager.getInstance(this).registerReceiver(new ChatFcmReceiver(), intentFilterChat);
    }


    /**
     * Opens the shared database once; later calls keep the existing session.
     */
    private void setupDaoSession() {
        if (daoSession == null) {
            DaoMaster.OpenHelper daoHelper = PelnomexDaoOpenHelper.getDaoHelperInstance(this);
            daoSession = new DaoMaster(daoHelper.getWritableDb()).newSession();
        }
    }

    /**
     * If a per-user session already exists, the userId argument is ignored, so a different user's
     * database is only opened after logout has cleared the field.
     */
    public void setupUserDaoSession(String userId) {
        if (userResDaoSession == null) {
            DaoMaster.OpenHelper userDaoHelper = PelnomexDaoOpenHelper.getUserDaoHelperInstance(this, userId);
            userResDaoSession = new DaoMaster(userDaoHelper.getWritableDb()).newSession();
        }
    }

    public void logout(){
        userResDaoSession = null;
    }

    private void setupCrashlytics() {
        FirebaseCrashlytics.getInstance().setCustomKey("GIT_SHA", "f2aa857");
    }

    public DaoSession getDaoSession() {
        if (daoSession == null)
            setupDaoSession();
        return daoSession;
    }

    /**
     * Falls back to userId(), which uses the cached user or the id saved in preferences.
     */
    public DaoSession getUserResDaoSession() {
        if (userResDaoSession == null)
            setupUserDaoSession(userId());
        return userResDaoSession;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public JobManager getVoiceNoteDownloadJobManager() {
        return voiceNoteDownloadJobManager;
    }

    /**
     * Formats as "lat, lng", e.g. 12.5 and -3.25 give "12.5, -3.25"; with no fix stored it returns
     * "Denied".
     */
    public static String  getLocation() {
        if (mLocation != null)
            return String.valueOf(mLocation.getLatitude())
                    + ", "+String.valueOf(mLocation.getLongitude());
        else return "Denied";
    }

    public static void setLocation(Location mLocation) {
        PelnomexApp.mLocation = mLocation;
    }

    public static int getPelnomexColor(@ColorRes int id){
        return ContextCompat.getColor(getInstance(), id);
    }

    public static String getPelnomexString(@StringRes int id, Object... args){
        // A varargs call with no arguments passes an empty array, not null, so the plain getString
        // branch runs only when null is passed explicitly.
        return args != null? getInstance().getString(id, args): getInstance().getString(id);
    }

    /**
     * Each of the three queues is built on first use with its own OkHttp-backed stack and its own
     * dispatcher threads, so event and voice-note requests do not wait behind general requests.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mRequestQueue;
    }

    public RequestQueue getEventRequestQueue() {
        if (mEventRequestQueue == null) {
            mEventRequestQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mEventRequestQueue;
    }

    public RequestQueue getVoiceNoteReqQueue() {
        if (mVoiceNoteReqQueue == null) {
            mVoiceNoteReqQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mVoiceNoteReqQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Images share the general request queue; decoded bitmaps are held in the in-memory
            // LRU cache.
            mImageLoader = new ImageLoader(this.getRequestQueue(), new LruBitmapCache(mInstance));
        }
        return mImageLoader;
    }

    public static void addRequest(Request<?> req) {
        // Turns off Volley's response cache for this request, so every call goes to the network.
        req.setShouldCache(false);
        getInstance().getRequestQueue().add(req);
    }

    public static void addEventRequest(Request<?> req) {
        req.setShouldCache(false);
        getInstance().getEventRequestQueue().add(req);
    }

    /**
     * Cancels only tagged requests on the general queue; the event and voice-note queues are left
     * untouched.
     */
    public static void cancelAllRequests(String tag) {
        if (getInstance().getRequestQueue() != null) {
            getInstance().getRequestQueue().cancelAll(tag);
        }
    }

    /**
     * Caches the config in memory and writes it, plus its nested Android version and dialog
     * settings when present, to the shared database. Passing null clears only the memory cache, so
     * the next appConfig() reloads the stored row.
     */
    public static void setAppConfig(AppConfig config) {
        appConfig = config;
        if (config != null) {
            getInstance().getDaoSession().getAppConfigDao().insertOrReplace(config);
            if (config.getAndroidVersion() != null) {
                getInstance().getDaoSession().getAndroidVersionDao().insertOrReplace(config.getAndroidVersion());
            }
            if (config.getDialogSettings() != null) {
                getInstance().getDaoSession().getDialogSettingsDao().insertOrReplace(config.getDialogSettings());
            }
        }
    }

    public static AppConfig appConfig() {
        if (appConfig == null) {
            // Reads the single stored config row, the one whose Key is 1; if there is none the
            // field stays null and the next call queries again.
            appConfig = getInstance().getDaoSession().getAppConfigDao().queryBuilder()
                    .where(AppConfigDao.Properties.Key.eq(1)).unique();
        }
        return appConfig;
    }

    public static UserModel userModel() {
        if (userModel == null) {
            // Loads by primary key from the shared database; a missing row leaves the cache null,
            // so later calls retry.
            userModel = getInstance().getDaoSession().getUserModelDao().load(userId());
        }
        return userModel;
    }

    public static String userId() {
        if (userModel != null)
            return userModel.getId();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        // Without a cached user, the id saved under "userId" is used, or a fixed default when
        // nothing is saved.
        return sharedPreferences.getString("userId", "usr-1");
    }

    public static String presenceId() {
        if (userModel != null)
            return userModel.getPresenceId();
        return "";
    }

    /**
     * Null is ignored. Setting a user also tags crash reports with its id, changes the JVM-wide
     * default time zone, saves it, and opens that user's database.
     */
    public static void setUserModel(UserModel user) {
        if (user != null) {
            userModel = user;
            FirebaseCrashlytics.getInstance().setUserId(user.getId());
            TimeZone.setDefault(user.getUserTimeZone());
            getInstance().getDaoSession().getUserModelDao().insertOrReplace(user);
            getInstance().setupUserDaoSession(user.getId());
        }
    }

    public static Gson gson(){
        return gson;
    }

    public static String domainUrl(){
        // Falls back to the built-in URL when there is no config or its domain is null or empty.
        return appConfig() != null && appConfig().getDomainUrl() != null && !appConfig().getDomainUrl().isEmpty()
                ? appConfig().getDomainUrl():"https://app-domain.example";
    }

    public static String orgId(){
        // Unlike domainUrl, an empty id is returned as is; only a missing config or a null id
        // gives the fallback.
        return appConfig() != null && appConfig().getId() != null
                ? appConfig().getId(): "org60";
    }

    public static TeamModel getSelectedTeamModel() {
        return selectedTeamModel;
    }

    public static void setSelectedTeamModel(TeamModel teamModel) {
        selectedTeamModel = teamModel;
    }

    public static GroupModel getSelectedGroupModel() {
        return selectedGroupModel;
    }

    public static void setSelectedGroupModel(GroupModel groupModel) {
        // Null is ignored, so once a group is selected this setter cannot clear it, whereas the
        // team setter accepts null.
        if (groupModel != null)
            selectedGroupModel = groupModel;
    }
}
