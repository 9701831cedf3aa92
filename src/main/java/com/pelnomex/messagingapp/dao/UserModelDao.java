/*
 * Maps UserModel objects to and from a 25-column SQLite table through greenDAO's AbstractDao,
 * keyed by the String user id. bindValues turns the entity's getters into statement slots 1 to 25.
 * readEntity rebuilds a UserModel from cursor columns offset to offset + 24, either through the
 * 25-argument constructor or through setters on an existing instance. Properties, createTable,
 * both bindValues overloads and both readEntity forms share one column order, so a column must be
 * added or moved in all six at once. The NAME slot is gated by haveName() rather than a plain null
 * check, the one place where writing and reading are not symmetric.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.login.UserModel;

/**
 * DAO for table "USER_MODEL", keyed by user id. rollNo, ownBranches, registrationStatus, lastMsgAt
 * and msgSeenAt are not stored. The name is stored only when the user has one, since getName()
 * falls back to the login id.
 */
public class UserModelDao extends AbstractDao<UserModel, String> {

    /**
     * Must match the literal table name in createTable and dropTable, which do not read this
     * constant.
     */
    public static final String TABLENAME = "USER_MODEL";

    /**
     * Properties of entity UserModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 24 with no gaps. Each equals the CREATE TABLE position and the cursor
         * offset added in readEntity, and one more gives the bind slot.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Verification = new Property(1, String.class, "verification", false, "VERIFICATION");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property ProfileAvatar = new Property(3, String.class, "profileAvatar", false, "PROFILE_AVATAR");
        public final static Property CreatedBy = new Property(4, String.class, "createdBy", false, "CREATED_BY");
        /**
         * Ordinal 5 is cursor column offset + 5 and statement slot 6, and it is written only when
         * haveName() is true.
         */
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Password = new Property(6, String.class, "password", false, "PASSWORD");
        public final static Property MoNo = new Property(7, String.class, "moNo", false, "MO_NO");
        public final static Property UpdatedBy = new Property(8, String.class, "updatedBy", false, "UPDATED_BY");
        public final static Property OrgId = new Property(9, String.class, "orgId", false, "ORG_ID");
        public final static Property FirebaseAuthToken = new Property(10, String.class, "firebaseAuthToken", false, "FIREBASE_AUTH_TOKEN");
        public final static Property FirebaseAuthTokenOld = new Property(11, String.class, "firebaseAuthTokenOld", false, "FIREBASE_AUTH_TOKEN_OLD");
        public final static Property RegistrationId = new Property(12, String.class, "registrationId", false, "REGISTRATION_ID");
        public final static Property Company = new Property(13, String.class, "company", false, "COMPANY");
        public final static Property Email = new Property(14, String.class, "email", false, "EMAIL");
        public final static Property Industry = new Property(15, String.class, "industry", false, "INDUSTRY");
        public final static Property TimeZone = new Property(16, String.class, "timeZone", false, "TIME_ZONE");
        /**
         * createdOn and updatedOn are primitive longs, so their columns are NOT NULL and are read
         * without an isNull check.
         */
        public final static Property CreatedOn = new Property(17, long.class, "createdOn", false, "CREATED_ON");
        public final static Property UpdatedOn = new Property(18, long.class, "updatedOn", false, "UPDATED_ON");
        /**
         * Boxed Long, so TIME_ZONE_OFFSET may be NULL and comes back as null rather than 0.
         */
        public final static Property TimeZoneOffset = new Property(19, Long.class, "timeZoneOffset", false, "TIME_ZONE_OFFSET");
        public final static Property Status = new Property(20, int.class, "status", false, "STATUS");
        public final static Property AccessLevel = new Property(21, int.class, "accessLevel", false, "ACCESS_LEVEL");
        public final static Property PresenceId = new Property(22, String.class, "presenceId", false, "PRESENCE_ID");
        /**
         * Primitive boolean stored as 1 or 0 in a NOT NULL column.
         */
        public final static Property IsAdmin = new Property(23, boolean.class, "isAdmin", false, "IS_ADMIN");
        /**
         * The last ordinal, 24, is cursor column offset + 24 and statement slot 25.
         */
        public final static Property UnseenMsgs = new Property(24, int.class, "unseenMsgs", false, "UNSEEN_MSGS");
    }

    public UserModelDao(DaoConfig config) {
        super(config);
    }

    /**
     * Hands AbstractDao the owning session along with the config.
     */
    public UserModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so CREATE TABLE then fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns for primitive fields (createdOn, updatedOn, status, accessLevel, isAdmin,
        // unseenMsgs) are NOT NULL. All TEXT columns except ID, and TIME_ZONE_OFFSET, accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_MODEL\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"VERIFICATION\" TEXT," + // 1: verification
                "\"TYPE\" TEXT," + // 2: type
                "\"PROFILE_AVATAR\" TEXT," + // 3: profileAvatar
                "\"CREATED_BY\" TEXT," + // 4: createdBy
                "\"NAME\" TEXT," + // 5: name
                "\"PASSWORD\" TEXT," + // 6: password
                "\"MO_NO\" TEXT," + // 7: moNo
                "\"UPDATED_BY\" TEXT," + // 8: updatedBy
                "\"ORG_ID\" TEXT," + // 9: orgId
                "\"FIREBASE_AUTH_TOKEN\" TEXT," + // 10: firebaseAuthToken
                "\"FIREBASE_AUTH_TOKEN_OLD\" TEXT," + // 11: firebaseAuthTokenOld
                "\"REGISTRATION_ID\" TEXT," + // 12: registrationId
                "\"COMPANY\" TEXT," + // 13: company
                "\"EMAIL\" TEXT," + // 14: email
                "\"INDUSTRY\" TEXT," + // 15: industry
                "\"TIME_ZONE\" TEXT," + // 16: timeZone
                "\"CREATED_ON\" INTEGER NOT NULL," + // 17: createdOn
                "\"UPDATED_ON\" INTEGER NOT NULL," + // 18: updatedOn
                "\"TIME_ZONE_OFFSET\" INTEGER," + // 19: timeZoneOffset
                "\"STATUS\" INTEGER NOT NULL," + // 20: status
                "\"ACCESS_LEVEL\" INTEGER NOT NULL," + // 21: accessLevel
                "\"PRESENCE_ID\" TEXT," + // 22: presenceId
                "\"IS_ADMIN\" INTEGER NOT NULL," + // 23: isAdmin
                "\"UNSEEN_MSGS\" INTEGER NOT NULL);"); // 24: unseenMsgs
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserModel entity) {
        // The statement is reused across entities, and most fields below bind only when non-null.
        // Clearing first turns every skipped slot into NULL instead of leaving the previous user's
        // value there.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL, which the NOT NULL primary key rejects.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String verification = entity.getVerification();
        if (verification != null) {
            stmt.bindString(2, verification);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String profileAvatar = entity.getProfileAvatar();
        if (profileAvatar != null) {
            stmt.bindString(4, profileAvatar);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        // haveName() gates the bind, so when it is false slot 6 stays NULL even if getName() would
        // return a value; reading the row back then passes null as the name.
        String name = entity.haveName() ? entity.getName() : null;
        if (name != null) {
            stmt.bindString(6, name);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(7, password);
        }

        String moNo = entity.getMoNo();
        if (moNo != null) {
            stmt.bindString(8, moNo);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(9, updatedBy);
        }

        String orgId = entity.getOrgId();
        if (orgId != null) {
            stmt.bindString(10, orgId);
        }

        String firebaseAuthToken = entity.getFirebaseAuthToken();
        if (firebaseAuthToken != null) {
            stmt.bindString(11, firebaseAuthToken);
        }

        String firebaseAuthTokenOld = entity.getFirebaseAuthTokenOld();
        if (firebaseAuthTokenOld != null) {
            stmt.bindString(12, firebaseAuthTokenOld);
        }

        String registrationId = entity.getRegistrationId();
        if (registrationId != null) {
            stmt.bindString(13, registrationId);
        }

        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(14, company);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(15, email);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(16, industry);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(17, timeZone);
        }

        // Primitive longs are bound unconditionally; slots 18 and 19 hold createdOn and updatedOn.
        stmt.bindLong(18, entity.getCreatedOn());

        stmt.bindLong(19, entity.getUpdatedOn());

        // The boxed Long is unboxed only after the null check, so a null offset leaves slot 20
        // NULL instead of throwing.
        Long timeZoneOffset = entity.getTimeZoneOffset();
        if (timeZoneOffset != null) {
            stmt.bindLong(20, timeZoneOffset);
        }

        // status and accessLevel are ints widened to long for binding.
        stmt.bindLong(21, entity.getStatus());

        stmt.bindLong(22, entity.getAccessLevel());

        String presenceId = entity.getPresenceId();
        if (presenceId != null) {
            stmt.bindString(23, presenceId);
        }

        // isAdmin becomes 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(24, entity.getIsAdmin() ? 1L: 0L);

        // Slot 25 is the last: ordinal 24 plus one.
        stmt.bindLong(25, entity.getUnseenMsgs());
    }

    /**
     * Same bindings as the DatabaseStatement overload above, including the haveName() check at
     * slot 6, for a plain Android SQLiteStatement; the two must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserModel entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String verification = entity.getVerification();
        if (verification != null) {
            stmt.bindString(2, verification);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String profileAvatar = entity.getProfileAvatar();
        if (profileAvatar != null) {
            stmt.bindString(4, profileAvatar);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        // Same haveName() gate as in the other overload, so both statement types store the same
        // NAME value.
        String name = entity.haveName() ? entity.getName() : null;
        if (name != null) {
            stmt.bindString(6, name);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(7, password);
        }

        String moNo = entity.getMoNo();
        if (moNo != null) {
            stmt.bindString(8, moNo);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(9, updatedBy);
        }

        String orgId = entity.getOrgId();
        if (orgId != null) {
            stmt.bindString(10, orgId);
        }

        String firebaseAuthToken = entity.getFirebaseAuthToken();
        if (firebaseAuthToken != null) {
            stmt.bindString(11, firebaseAuthToken);
        }

        String firebaseAuthTokenOld = entity.getFirebaseAuthTokenOld();
        if (firebaseAuthTokenOld != null) {
            stmt.bindString(12, firebaseAuthTokenOld);
        }

        String registrationId = entity.getRegistrationId();
        if (registrationId != null) {
            stmt.bindString(13, registrationId);
        }

        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(14, company);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(15, email);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(16, industry);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(17, timeZone);
        }

        stmt.bindLong(18, entity.getCreatedOn());

        stmt.bindLong(19, entity.getUpdatedOn());

        Long timeZoneOffset = entity.getTimeZoneOffset();
        if (timeZoneOffset != null) {
            stmt.bindLong(20, timeZoneOffset);
        }

        stmt.bindLong(21, entity.getStatus());

        stmt.bindLong(22, entity.getAccessLevel());

        String presenceId = entity.getPresenceId();
        if (presenceId != null) {
            stmt.bindString(23, presenceId);
        }

        stmt.bindLong(24, entity.getIsAdmin() ? 1L: 0L);

        stmt.bindLong(25, entity.getUnseenMsgs());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; the offset lets the user's columns start partway through a
        // wider cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UserModel readEntity(Cursor cursor, int offset) {
        // Arguments are positional and must follow the constructor's parameter order, which
        // matches the column order. For example, cursor column offset + 19 becomes timeZoneOffset
        // and offset + 23 becomes isAdmin.
        UserModel entity = new UserModel( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // verification
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // profileAvatar
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createdBy
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // password
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // moNo
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // updatedBy
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // orgId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // firebaseAuthToken
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // firebaseAuthTokenOld
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // registrationId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // company
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // email
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // industry
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // timeZone
            cursor.getLong(offset + 17), // createdOn
            cursor.getLong(offset + 18), // updatedOn
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // timeZoneOffset
            cursor.getInt(offset + 20), // status
            cursor.getInt(offset + 21), // accessLevel
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // presenceId
            cursor.getShort(offset + 23) != 0, // isAdmin
            cursor.getInt(offset + 24) // unseenMsgs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserModel entity, int offset) {
        // Overwrites every field of an existing instance in place with the row's values, setting
        // NULL TEXT columns to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setVerification(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProfileAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatedBy(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // setName receives the raw NAME column, so a row written while haveName() was false sets
        // the name to null here.
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPassword(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMoNo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpdatedBy(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOrgId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFirebaseAuthToken(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFirebaseAuthTokenOld(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRegistrationId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCompany(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setEmail(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIndustry(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTimeZone(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCreatedOn(cursor.getLong(offset + 17));
        entity.setUpdatedOn(cursor.getLong(offset + 18));
        // Checked for NULL first because getLong returns a primitive and cannot report a missing
        // value.
        entity.setTimeZoneOffset(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setStatus(cursor.getInt(offset + 20));
        entity.setAccessLevel(cursor.getInt(offset + 21));
        entity.setPresenceId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        // Any nonzero value reads as true.
        entity.setIsAdmin(cursor.getShort(offset + 23) != 0);
        entity.setUnseenMsgs(cursor.getInt(offset + 24));
    }

    @Override
    protected final String updateKeyAfterInsert(UserModel entity, long rowId) {
        // The key is the String user id, so the SQLite rowId is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(UserModel entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserModel entity) {
        // Calls getId() directly, so a null entity throws NullPointerException, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that UserModel instances may be changed in place, which
        // readEntity(Cursor, UserModel, int) does through setters.
        return true;
    }

}
