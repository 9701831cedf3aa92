/*
 * Stores AppConfig objects in a single SQLite table through greenDAO's AbstractDao, one column per
 * scalar field in a fixed order. bindValues writes an entity into an insert statement parameter by
 * parameter, and readEntity rebuilds one from a cursor row. updateKeyAfterInsert writes the
 * generated row id back as the key. The fourteen Property ordinals, the createTable column order,
 * the one-based bind indexes and the cursor offsets all follow the same order, so a change to one
 * must be made in the others. The nullable String and Boolean fields may be stored as NULL; the
 * long and int fields may not.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.config.AppConfig;

/**
 * DAO for table "APP_CONFIG": the one config row (key 1). Its androidVersion and dialogSettings
 * are kept in their own tables.
 */
public class AppConfigDao extends AbstractDao<AppConfig, Long> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "APP_CONFIG";

    /**
     * Properties of entity AppConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property arguments are ordinal, type, field, primary-key flag and column. Only Key is
         * marked as the primary key; the separate Id field is an ordinary TEXT column.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property OrgType = new Property(2, String.class, "orgType", false, "ORG_TYPE");
        public final static Property FirebaseUrl = new Property(3, String.class, "firebaseUrl", false, "FIREBASE_URL");
        public final static Property CreatedBy = new Property(4, String.class, "createdBy", false, "CREATED_BY");
        public final static Property PrimaryContact = new Property(5, String.class, "primaryContact", false, "PRIMARY_CONTACT");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Industry = new Property(7, String.class, "industry", false, "INDUSTRY");
        public final static Property Id = new Property(8, String.class, "id", false, "ID");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property DomainUrl = new Property(10, String.class, "domainUrl", false, "DOMAIN_URL");
        public final static Property CreatedOn = new Property(11, long.class, "createdOn", false, "CREATED_ON");
        public final static Property Status = new Property(12, int.class, "status", false, "STATUS");
        /**
         * ContentDownload uses the boxed Boolean type, so it has three states: true, false and
         * unset (null).
         */
        public final static Property ContentDownload = new Property(13, Boolean.class, "contentDownload", false, "CONTENT_DOWNLOAD");
    }

    /**
     * The DaoSession form ties the DAO to a session, and this form builds it from the config
     * alone.
     */
    public AppConfigDao(DaoConfig config) {
        super(config);
    }

    public AppConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true makes the statement a no-op on a database that already has this table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY INTEGER PRIMARY KEY aliases the SQLite rowid. CONTENT_DOWNLOAD is a nullable INTEGER
        // holding 1, 0 or NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_CONFIG\" (" + //
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"DESCRIPTION\" TEXT," + // 1: description
                "\"ORG_TYPE\" TEXT," + // 2: orgType
                "\"FIREBASE_URL\" TEXT," + // 3: firebaseUrl
                "\"CREATED_BY\" TEXT," + // 4: createdBy
                "\"PRIMARY_CONTACT\" TEXT," + // 5: primaryContact
                "\"NAME\" TEXT," + // 6: name
                "\"INDUSTRY\" TEXT," + // 7: industry
                "\"ID\" TEXT," + // 8: id
                "\"TYPE\" TEXT," + // 9: type
                "\"DOMAIN_URL\" TEXT," + // 10: domainUrl
                "\"CREATED_ON\" INTEGER NOT NULL," + // 11: createdOn
                "\"STATUS\" INTEGER NOT NULL," + // 12: status
                "\"CONTENT_DOWNLOAD\" INTEGER);"); // 13: contentDownload
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_CONFIG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppConfig entity) {
        // The statement is reused, and clearing resets every parameter to NULL. That way each null
        // field skipped below writes NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long key = entity.getKey();
        // A null key stays unbound, and SQLite then assigns the next rowid to the INTEGER PRIMARY
        // KEY.
        if (key != null) {
            stmt.bindLong(1, key);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }

        String orgType = entity.getOrgType();
        if (orgType != null) {
            stmt.bindString(3, orgType);
        }

        String firebaseUrl = entity.getFirebaseUrl();
        if (firebaseUrl != null) {
            stmt.bindString(4, firebaseUrl);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        String primaryContact = entity.getPrimaryContact();
        if (primaryContact != null) {
            stmt.bindString(6, primaryContact);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(8, industry);
        }

        // This id is an ordinary text column bound at index 9; it plays no part in the row key.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(9, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        String domainUrl = entity.getDomainUrl();
        if (domainUrl != null) {
            stmt.bindString(11, domainUrl);
        }

        // createdOn and status are primitives and are always bound, matching their NOT NULL
        // columns.
        stmt.bindLong(12, entity.getCreatedOn());

        stmt.bindLong(13, entity.getStatus());

        Boolean contentDownload = entity.getContentDownload();
        // Stored as 1 or 0: true binds 1 at index 14, while null leaves index 14 as NULL.
        if (contentDownload != null) {
            stmt.bindLong(14, contentDownload ? 1L: 0L);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload above index for index; the two must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AppConfig entity) {
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }

        String orgType = entity.getOrgType();
        if (orgType != null) {
            stmt.bindString(3, orgType);
        }

        String firebaseUrl = entity.getFirebaseUrl();
        if (firebaseUrl != null) {
            stmt.bindString(4, firebaseUrl);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        String primaryContact = entity.getPrimaryContact();
        if (primaryContact != null) {
            stmt.bindString(6, primaryContact);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(8, industry);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(9, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        String domainUrl = entity.getDomainUrl();
        if (domainUrl != null) {
            stmt.bindString(11, domainUrl);
        }

        stmt.bindLong(12, entity.getCreatedOn());

        stmt.bindLong(13, entity.getStatus());

        Boolean contentDownload = entity.getContentDownload();
        // Same three-way mapping as above: true to 1, false to 0, null to no binding.
        if (contentDownload != null) {
            stmt.bindLong(14, contentDownload ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so the key is at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AppConfig readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal: with offset 0, domainUrl comes from
        // column 10 and createdOn from column 11. Nullable columns are tested with isNull first so
        // they come back as null, and the NOT NULL ones are read directly. contentDownload becomes
        // null for NULL and otherwise true for any non-zero value.
        AppConfig entity = new AppConfig( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // orgType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firebaseUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createdBy
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryContact
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // industry
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // domainUrl
            cursor.getLong(offset + 11), // createdOn
            cursor.getInt(offset + 12), // status
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // contentDownload
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppConfig entity, int offset) {
        // Fills an existing entity in place with the same column mapping as the constructor path
        // above. It overwrites every field, including those read as null.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrgType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirebaseUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatedBy(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryContact(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIndustry(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDomainUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreatedOn(cursor.getLong(offset + 11));
        entity.setStatus(cursor.getInt(offset + 12));
        // Any non-zero stored value reads back as true, and NULL reads back as null rather than
        // false.
        entity.setContentDownload(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(AppConfig entity, long rowId) {
        // Because KEY aliases the rowid, the insert's row id is the key. It is copied into the
        // entity so later updates and deletes by key find the row.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppConfig entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppConfig entity) {
        // greenDAO's save treats an entity with a null key as new and inserts it rather than
        // updating.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls for AppConfig rows.
        return true;
    }

}
