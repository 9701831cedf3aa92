/*
 * Stores DialogSettings objects in one SQLite table through greenDAO's AbstractDao. Apart from the
 * key, every field is a primitive with a NOT NULL column: the two boolean flags are written as 1
 * or 0 and read back as non-zero checks, and the two intervals are plain integers. bindValues and
 * readEntity rely on the same column order as the Properties ordinals and createTable.
 * updateKeyAfterInsert copies the generated row id into the entity.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.config.DialogSettings;

/**
 * DAO for table "DIALOG_SETTINGS": the one dialog settings row (key 1).
 */
public class DialogSettingsDao extends AbstractDao<DialogSettings, Long> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DIALOG_SETTINGS";

    /**
     * Properties of entity DialogSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property MultipleDeviceAccessPermission = new Property(1, boolean.class, "multipleDeviceAccessPermission", false, "MULTIPLE_DEVICE_ACCESS_PERMISSION");
        /**
         * Queries built from this Property refer to the exact column name SHOW_WSINACTIVITY_ALERT,
         * as spelled in createTable.
         */
        public final static Property ShowWSInactivityAlert = new Property(2, boolean.class, "showWSInactivityAlert", false, "SHOW_WSINACTIVITY_ALERT");
        /**
         * Seconds and minutes are separate columns, and nothing in this class derives one from the
         * other.
         */
        public final static Property WsInactivityTimeIntervalInSecs = new Property(3, int.class, "wsInactivityTimeIntervalInSecs", false, "WS_INACTIVITY_TIME_INTERVAL_IN_SECS");
        public final static Property WsInactivityTimeIntervalInMins = new Property(4, int.class, "wsInactivityTimeIntervalInMins", false, "WS_INACTIVITY_TIME_INTERVAL_IN_MINS");
    }

    /**
     * The DaoSession form ties the DAO to a session, and this form builds it from the config
     * alone.
     */
    public DialogSettingsDao(DaoConfig config) {
        super(config);
    }

    public DialogSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true skips creation when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The booleans become NOT NULL INTEGER columns, and KEY INTEGER PRIMARY KEY aliases the
        // rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"DIALOG_SETTINGS\" (" + //
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"MULTIPLE_DEVICE_ACCESS_PERMISSION\" INTEGER NOT NULL," + // 1: multipleDeviceAccessPermission
                "\"SHOW_WSINACTIVITY_ALERT\" INTEGER NOT NULL," + // 2: showWSInactivityAlert
                "\"WS_INACTIVITY_TIME_INTERVAL_IN_SECS\" INTEGER NOT NULL," + // 3: wsInactivityTimeIntervalInSecs
                "\"WS_INACTIVITY_TIME_INTERVAL_IN_MINS\" INTEGER NOT NULL);"); // 4: wsInactivityTimeIntervalInMins
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DIALOG_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DialogSettings entity) {
        // Clears old bindings left from reuse. Only the key can be skipped below, and an unbound
        // key inserts NULL, which lets SQLite assign a rowid.
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }

        // true binds 1 and false binds 0 at index 2; the same rule applies to the alert flag at
        // index 3.
        stmt.bindLong(2, entity.getMultipleDeviceAccessPermission() ? 1L: 0L);

        stmt.bindLong(3, entity.getShowWSInactivityAlert() ? 1L: 0L);

        stmt.bindLong(4, entity.getWsInactivityTimeIntervalInSecs());

        stmt.bindLong(5, entity.getWsInactivityTimeIntervalInMins());
    }

    /**
     * Same bindings as the overload above, for a raw SQLiteStatement; keep both identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DialogSettings entity) {
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }

        stmt.bindLong(2, entity.getMultipleDeviceAccessPermission() ? 1L: 0L);

        stmt.bindLong(3, entity.getShowWSInactivityAlert() ? 1L: 0L);

        stmt.bindLong(4, entity.getWsInactivityTimeIntervalInSecs());

        stmt.bindLong(5, entity.getWsInactivityTimeIntervalInMins());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks this entity's first column in the cursor row, and the key sits there.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DialogSettings readEntity(Cursor cursor, int offset) {
        // Flags are read back as non-zero tests, so a stored 1 gives true and 0 gives false. With
        // offset 0, the seconds interval is column 3 and the minutes interval is column 4.
        DialogSettings entity = new DialogSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
            cursor.getShort(offset + 1) != 0, // multipleDeviceAccessPermission
            cursor.getShort(offset + 2) != 0, // showWSInactivityAlert
            cursor.getInt(offset + 3), // wsInactivityTimeIntervalInSecs
            cursor.getInt(offset + 4) // wsInactivityTimeIntervalInMins
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DialogSettings entity, int offset) {
        // Overwrites all five fields of an existing entity from the row, using the same offsets as
        // the constructor path.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMultipleDeviceAccessPermission(cursor.getShort(offset + 1) != 0);
        entity.setShowWSInactivityAlert(cursor.getShort(offset + 2) != 0);
        entity.setWsInactivityTimeIntervalInSecs(cursor.getInt(offset + 3));
        entity.setWsInactivityTimeIntervalInMins(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(DialogSettings entity, long rowId) {
        // The rowid is the key, so it is stored on the entity and returned.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DialogSettings entity) {
        // Null-safe: a null entity gives a null key.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DialogSettings entity) {
        // A null key marks the entity as new for greenDAO's save, which then inserts it.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO updates of DialogSettings rows.
        return true;
    }

}
