/*
 * Holds one DAO per entity over one database, each with its own identity cache. The constructor
 * copies every DAO config from the master's shared map, gives each copy an identity scope of the
 * requested type, builds the DAO, and registers it by entity class so the generic session methods
 * can find it. The app uses two such sessions, one over the shared database and one over a
 * per-user database, and their caches are independent.
 */
package com.pelnomex.messagingapp.dao;

import com.pelnomex.messagingapp.model.config.AndroidVersion;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.config.DialogSettings;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineTeam;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each copy owns this session's identity cache for
     * its table.
     */
    private final DaoConfig androidVersionDaoConfig;
    private final DaoConfig appConfigDaoConfig;
    private final DaoConfig dialogSettingsDaoConfig;
    private final DaoConfig userModelDaoConfig;
    private final DaoConfig offlineGroupDaoConfig;
    private final DaoConfig offlineResourceDaoConfig;
    private final DaoConfig offlineTeamDaoConfig;
    private final DaoConfig offlineVoiceNoteDaoConfig;

    private final AndroidVersionDao androidVersionDao;
    private final AppConfigDao appConfigDao;
    private final DialogSettingsDao dialogSettingsDao;
    private final UserModelDao userModelDao;
    private final OfflineGroupDao offlineGroupDao;
    private final OfflineResourceDao offlineResourceDao;
    private final OfflineTeamDao offlineTeamDao;
    private final OfflineVoiceNoteDao offlineVoiceNoteDao;

    /**
     * The map must hold an entry for every DAO class used below; a missing one makes get return
     * null and the clone call throws.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps identity caches separate: sessions created from the same DaoMaster do not
        // share cached entities.
        androidVersionDaoConfig = daoConfigMap.get(AndroidVersionDao.class).clone();
        androidVersionDaoConfig.initIdentityScope(type);

        appConfigDaoConfig = daoConfigMap.get(AppConfigDao.class).clone();
        appConfigDaoConfig.initIdentityScope(type);

        dialogSettingsDaoConfig = daoConfigMap.get(DialogSettingsDao.class).clone();
        dialogSettingsDaoConfig.initIdentityScope(type);

        userModelDaoConfig = daoConfigMap.get(UserModelDao.class).clone();
        userModelDaoConfig.initIdentityScope(type);

        offlineGroupDaoConfig = daoConfigMap.get(OfflineGroupDao.class).clone();
        offlineGroupDaoConfig.initIdentityScope(type);

        offlineResourceDaoConfig = daoConfigMap.get(OfflineResourceDao.class).clone();
        offlineResourceDaoConfig.initIdentityScope(type);

        offlineTeamDaoConfig = daoConfigMap.get(OfflineTeamDao.class).clone();
        offlineTeamDaoConfig.initIdentityScope(type);

        offlineVoiceNoteDaoConfig = daoConfigMap.get(OfflineVoiceNoteDao.class).clone();
        offlineVoiceNoteDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config copy has its scope set, because each DAO
        // reads its scope from the config it receives.
        androidVersionDao = new AndroidVersionDao(androidVersionDaoConfig, this);
        appConfigDao = new AppConfigDao(appConfigDaoConfig, this);
        dialogSettingsDao = new DialogSettingsDao(dialogSettingsDaoConfig, this);
        userModelDao = new UserModelDao(userModelDaoConfig, this);
        offlineGroupDao = new OfflineGroupDao(offlineGroupDaoConfig, this);
        offlineResourceDao = new OfflineResourceDao(offlineResourceDaoConfig, this);
        offlineTeamDao = new OfflineTeamDao(offlineTeamDaoConfig, this);
        offlineVoiceNoteDao = new OfflineVoiceNoteDao(offlineVoiceNoteDaoConfig, this);

        // Registering by entity class lets the generic session calls, such as insert or load given
        // an entity, pick the matching DAO.
        registerDao(AndroidVersion.class, androidVersionDao);
        registerDao(AppConfig.class, appConfigDao);
        registerDao(DialogSettings.class, dialogSettingsDao);
        registerDao(UserModel.class, userModelDao);
        registerDao(OfflineGroup.class, offlineGroupDao);
        registerDao(OfflineResource.class, offlineResourceDao);
        registerDao(OfflineTeam.class, offlineTeamDao);
        registerDao(OfflineVoiceNote.class, offlineVoiceNoteDao);
    }
    
    /**
     * Only empties the in-memory identity caches; rows in the database are untouched, and later
     * loads read fresh objects from disk.
     */
    public void clear() {
        androidVersionDaoConfig.clearIdentityScope();
        appConfigDaoConfig.clearIdentityScope();
        dialogSettingsDaoConfig.clearIdentityScope();
        userModelDaoConfig.clearIdentityScope();
        offlineGroupDaoConfig.clearIdentityScope();
        offlineResourceDaoConfig.clearIdentityScope();
        offlineTeamDaoConfig.clearIdentityScope();
        offlineVoiceNoteDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single DAO instance this session created, so every caller shares its
     * identity cache.
     */
    public AndroidVersionDao getAndroidVersionDao() {
        return androidVersionDao;
    }

    public AppConfigDao getAppConfigDao() {
        return appConfigDao;
    }

    public DialogSettingsDao getDialogSettingsDao() {
        return dialogSettingsDao;
    }

    public UserModelDao getUserModelDao() {
        return userModelDao;
    }

    public OfflineGroupDao getOfflineGroupDao() {
        return offlineGroupDao;
    }

    public OfflineResourceDao getOfflineResourceDao() {
        return offlineResourceDao;
    }

    public OfflineTeamDao getOfflineTeamDao() {
        return offlineTeamDao;
    }

    public OfflineVoiceNoteDao getOfflineVoiceNoteDao() {
        return offlineVoiceNoteDao;
    }

}
