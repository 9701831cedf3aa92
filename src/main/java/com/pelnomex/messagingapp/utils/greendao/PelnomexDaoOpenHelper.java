/*
 * Opens the app's greenDAO SQLite databases and handles schema version changes. Two static helpers
 * are cached: a shared one for offline_db, created on the first request, and a per-user one that
 * is replaced on every request with a database named after the login id. onUpgrade passes the
 * listed DAO tables to NewMigrationHelper.migrate. onDowngrade rebuilds the schema only when
 * coming down from version 8.
 */
package com.pelnomex.messagingapp.utils.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DaoMaster;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineTeamDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.dao.UserModelDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.greendao.database.StandardDatabase;

public class PelnomexDaoOpenHelper extends DaoMaster.OpenHelper {
    private static PelnomexDaoOpenHelper daoHelper, userDaoHelper;

    public static PelnomexDaoOpenHelper getDaoHelperInstance(Context context){
        // Only the first call's context is used, and later calls return the same helper and ignore
        // their context.
        if (daoHelper == null){
            daoHelper = new PelnomexDaoOpenHelper(context, "offline_db");
        }
        return daoHelper;
    }

    public static PelnomexDaoOpenHelper getUserDaoHelperInstance(Context context, String loginId){
        // Each call closes the previous user helper, even for the same login id, so a database
        // obtained from the old helper should no longer be used.
        if (userDaoHelper != null) {
            userDaoHelper.close();
        }
        userDaoHelper = new PelnomexDaoOpenHelper(context, "user_offline_resource_db_for_" + loginId);
        return userDaoHelper;
    }

    public PelnomexDaoOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade - SQLiteDB", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        FirebaseCrashlytics.getInstance().log("D/onUpgrade - SQLiteDB: Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

        NewMigrationHelper.migrate(db, AppConfigDao.class, AndroidVersionDao.class, DialogSettingsDao.class, UserModelDao.class, OfflineTeamDao.class, OfflineGroupDao.class,
                OfflineResourceDao.class, OfflineVoiceNoteDao.class);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws. This override handles a starting version
        // of 8 by dropping each table and recreating the schema through onCreate, which discards
        // stored rows. ifExists is true, so missing tables are skipped. From any other version it
        // returns without changes.
        if (oldVersion == 8) {
            AppConfigDao.dropTable(new StandardDatabase(db), true);
            AndroidVersionDao.dropTable(new StandardDatabase(db), true);
            DialogSettingsDao.dropTable(new StandardDatabase(db), true);
            UserModelDao.dropTable(new StandardDatabase(db), true);
            OfflineTeamDao.dropTable(new StandardDatabase(db), true);
            OfflineGroupDao.dropTable(new StandardDatabase(db), true);
            OfflineResourceDao.dropTable(new StandardDatabase(db), true);
            OfflineVoiceNoteDao.dropTable(new StandardDatabase(db), true);
            onCreate(db);
        }

    }
}
