/*
 * Maps AndroidVersion objects to and from rows of one SQLite table through greenDAO's AbstractDao.
 * bindValues fills an insert statement by column position, and readEntity reads the same positions
 * back from a cursor. updateKeyAfterInsert then copies the new row id into the entity. The
 * Properties ordinals, the createTable column order, the one-based bind indexes and the cursor
 * offsets must all stay in step, so adding or moving a column means changing all four.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.config.AndroidVersion;

/**
 * DAO for table "ANDROID_VERSION": the one required-version row (key 1).
 */
public class AndroidVersionDao extends AbstractDao<AndroidVersion, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "ANDROID_VERSION";

    /**
     * Properties of entity AndroidVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's position: VersionName, at ordinal 2, is bound at index
         * 3 and read at offset + 2.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property VersionCode = new Property(1, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property VersionName = new Property(2, String.class, "versionName", false, "VERSION_NAME");
        public final static Property UpdatedBy = new Property(3, String.class, "updatedBy", false, "UPDATED_BY");
        public final static Property UpdatedOn = new Property(4, long.class, "updatedOn", false, "UPDATED_ON");
    }

    /**
     * The DaoSession form ties the DAO to a session, and this form builds it from the config
     * alone.
     */
    public AndroidVersionDao(DaoConfig config) {
        super(config);
    }

    public AndroidVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY is an INTEGER PRIMARY KEY, so it aliases the SQLite rowid. The primitive fields get
        // NOT NULL columns, while the String fields may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ANDROID_VERSION\" (" + //
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"VERSION_CODE\" INTEGER NOT NULL," + // 1: versionCode
                "\"VERSION_NAME\" TEXT," + // 2: versionName
                "\"UPDATED_BY\" TEXT," + // 3: updatedBy
                "\"UPDATED_ON\" INTEGER NOT NULL);"); // 4: updatedOn
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ANDROID_VERSION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AndroidVersion entity) {
        // The statement is reused across entities, so without clearing it a null versionName would
        // leave the previous entity's value bound instead of NULL.
        stmt.clearBindings();

        Long key = entity.getKey();
        // A null key is left unbound and so inserted as NULL, which makes SQLite pick a fresh
        // rowid for the INTEGER PRIMARY KEY.
        if (key != null) {
            stmt.bindLong(1, key);
        }

        // The int version code widens to a long. Parameter indexes are one-based, one above each
        // Property ordinal.
        stmt.bindLong(2, entity.getVersionCode());

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(3, versionName);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(4, updatedBy);
        }

        stmt.bindLong(5, entity.getUpdatedOn());
    }

    /**
     * Same bindings as the DatabaseStatement overload above, for a raw SQLiteStatement; the two
     * must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AndroidVersion entity) {
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }

        stmt.bindLong(2, entity.getVersionCode());

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(3, versionName);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(4, updatedBy);
        }

        stmt.bindLong(5, entity.getUpdatedOn());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, so with offset 0 the
        // key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AndroidVersion readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first so they come back as null, while the NOT
        // NULL columns are read directly.
        AndroidVersion entity = new AndroidVersion( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
            cursor.getInt(offset + 1), // versionCode
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // versionName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // updatedBy
            cursor.getLong(offset + 4) // updatedOn
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AndroidVersion entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersionCode(cursor.getInt(offset + 1));
        entity.setVersionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUpdatedBy(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdatedOn(cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(AndroidVersion entity, long rowId) {
        // Because KEY aliases the rowid, the row id returned by the insert is the key, so it is
        // written back into the entity and returned.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AndroidVersion entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AndroidVersion entity) {
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO's update methods be used on this entity.
        return true;
    }

}
