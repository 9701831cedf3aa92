/*
 * Stores an app config and a user through the app's setters, then reads them back through new
 * sessions over the open helper's database, both before and after calling the helper's onUpgrade
 * one schema version up. It then writes a downloaded book (a group, its resource and two voice
 * notes) into the per-user session and marks the resource and its group finished. After logout, it
 * checks that a newly obtained per-user session reads the same rows. checkConfigAndUser holds the
 * checks shared by the config and user stages.
 */
package com.pelnomex.messagingapp.data;

import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DaoMaster;
import com.pelnomex.messagingapp.dao.DaoSession;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.config.DialogSettings;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The local databases: config and user in offline_db, downloaded books in the per-user database, read back through
 * new sessions over the same files with the queries the app uses.
 */
public class LocalDbTest extends AppTest {

    @Test
    public void storedRowsSurviveNewSessionsAndUpgrade() {
        PelnomexApp app = PelnomexApp.getInstance();
        // As AppConfigProvider's reply is parsed and stored
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson("{\"id\":\"org60\",\"domainUrl\":\"app-domain.example\","
                + "\"primaryContact\":\"email\",\"contentDownload\":true,\"androidVersion\":{\"versionCode\":3,"
                + "\"versionName\":\"1.3\"},\"dialogSettings\":{\"showWSInactivityAlert\":true,"
                + "\"wsInactivityTimeIntervalInSecs\":300,\"wsInactivityTimeIntervalInMins\":5}}", AppConfig.class));
        // The user JSON carries no name, which the final isNewUser check in checkConfigAndUser
        // relies on.
        PelnomexApp.setUserModel(UserModel.fromJson("{\"id\":\"usr1\",\"email\":\"learner@example.com\",\"presenceId\":\"p1\"}"));

        PelnomexDaoOpenHelper helper = PelnomexDaoOpenHelper.getDaoHelperInstance(app);
        // Each check builds its own DaoMaster and session, so rows are read back from the database
        // rather than from an earlier session.
        checkConfigAndUser(new DaoMaster(helper.getWritableDb()).newSession());
        // A schema upgrade keeps the rows
        helper.onUpgrade(helper.getWritableDatabase(), DaoMaster.SCHEMA_VERSION, DaoMaster.SCHEMA_VERSION + 1);
        checkConfigAndUser(new DaoMaster(helper.getWritableDb()).newSession());

        // A book download as the download flow stores it, then finished as ContentDownloadReceiver does
        DaoSession userSession = app.getUserResDaoSession();
        userSession.getOfflineGroupDao().insertOrReplace(new OfflineGroup("grp1", "Math-Grade 5", "team1", "lp1", null,
                40, 0, 0, 30, false, new ArrayList<>(Arrays.asList("3", "17"))));
        userSession.getOfflineResourceDao().insertOrReplace(new OfflineResource("grp1", "Math", "math.pdf", "pdf", "grp1",
                false, 42L, 0, 0, null, 1));
        userSession.getOfflineVoiceNoteDao().insertOrReplace(new OfflineVoiceNote("vn1", 3, "notes/vn1.aac", "grp1"));
        userSession.getOfflineVoiceNoteDao().insertOrReplace(new OfflineVoiceNote("vn2", 17, "notes/vn2.aac", "grp1"));
        // The resource is found by its download id, 42, the same way a finished download is
        // matched.
        OfflineResource res = userSession.getOfflineResourceDao().queryBuilder()
                .where(OfflineResourceDao.Properties.DownloadId.eq(42L)).unique();
        res.setIsDownloadComplete(true);
        userSession.getOfflineResourceDao().update(res);
        // The group is looked up by the resource's id, "grp1", which is also the group's id here.
        OfflineGroup group = userSession.getOfflineGroupDao().queryBuilder()
                .where(OfflineGroupDao.Properties.Id.eq(res.getId())).unique();
        group.setIsDownloaded(true);
        userSession.getOfflineGroupDao().update(group);

        app.logout();
        DaoSession reopened = app.getUserResDaoSession();
        // Logout must drop the per-user session, so every read below goes through one opened
        // afterwards.
        assertNotSame(userSession, reopened);
        OfflineResource storedRes = reopened.getOfflineResourceDao().queryBuilder()
                .where(OfflineResourceDao.Properties.Id.eq("grp1"))
                .where(OfflineResourceDao.Properties.IsDownloadComplete.eq(true)).unique();
        assertEquals("math.pdf", storedRes.getFileName());
        assertEquals(42L, storedRes.getDownloadId());
        // The sixth constructor argument was false, and it must read back unchanged.
        assertFalse(storedRes.getIsUserAdmin());
        List<OfflineGroup> groups = reopened.getOfflineGroupDao().loadAll();
        assertEquals(1, groups.size());
        assertTrue(groups.get(0).getIsDownloaded());
        // The bookmark list ["3", "17"] must come back equal and in the same order.
        assertEquals(Arrays.asList("3", "17"), groups.get(0).getBookmarks());
        List<OfflineVoiceNote> notes = reopened.getOfflineVoiceNoteDao().queryBuilder()
                .where(OfflineVoiceNoteDao.Properties.ParentResId.eq("grp1")).list();
        assertEquals(2, notes.size());
        // There is no order clause, so the check expects rows in insertion order, with vn2 (page
        // 17) second.
        assertEquals("notes/vn2.aac", notes.get(1).getUrl());
        assertEquals(17, notes.get(1).getPageNo());
    }

    private static void checkConfigAndUser(DaoSession session) {
        // Every config-related table is read by Key 1, the single row each one is expected to
        // hold.
        AppConfig config = session.getAppConfigDao().queryBuilder().where(AppConfigDao.Properties.Key.eq(1)).unique();
        assertEquals("org60", config.getId());
        assertEquals("https://app-domain.example", config.getDomainUrl());
        assertTrue(config.isDownloadEnabled());
        // The nested androidVersion object is expected in its own table, and versionCode 3 comes
        // from it.
        assertEquals(3, session.getAndroidVersionDao().queryBuilder()
                .where(AndroidVersionDao.Properties.Key.eq(1)).unique().getVersionCode());
        DialogSettings dialogSettings = session.getDialogSettingsDao().queryBuilder()
                .where(DialogSettingsDao.Properties.Key.eq(1)).unique();
        assertTrue(dialogSettings.getShowWSInactivityAlert());
        // The 300 comes from the seconds field; the minutes field, 5, is not checked.
        assertEquals(300, dialogSettings.getWsInactivityTimeIntervalInSecs());
        // The user row is loaded by its primary key, the JSON id "usr1".
        UserModel user = session.getUserModelDao().load("usr1");
        assertEquals("p1", user.getPresenceId());
        // No name yet: still a new user after reloading, so the start goes to profile set-up
        assertTrue(user.isNewUser());
    }
}
