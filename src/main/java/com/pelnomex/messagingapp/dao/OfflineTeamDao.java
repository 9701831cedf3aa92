/*
 * Maps OfflineTeam objects, which hold only an id and a name, to and from a two-column SQLite
 * table through greenDAO's AbstractDao. bindValues fills statement slots 1 and 2, and readEntity
 * reads cursor columns offset and offset + 1. The String id serves as both the primary key and the
 * greenDAO key.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.offline.OfflineTeam;

/**
 * DAO for table "OFFLINE_TEAM", keyed by team id.
 */
public class OfflineTeamDao extends AbstractDao<OfflineTeam, String> {

    /**
     * Must match the literal table name in createTable and dropTable, which do not use this
     * constant.
     */
    public static final String TABLENAME = "OFFLINE_TEAM";

    /**
     * Properties of entity OfflineTeam.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 means CREATE TABLE position 0, cursor column offset + 0 and statement slot 1;
         * Name is 1, offset + 1 and slot 2.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }

    public OfflineTeamDao(DaoConfig config) {
        super(config);
    }

    public OfflineTeamDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ID is NOT NULL; NAME may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_TEAM\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_TEAM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineTeam entity) {
        // Clearing the reused statement first makes a null name leave slot 2 NULL rather than
        // keeping the last team's name.
        stmt.clearBindings();

        String id = entity.getId();
        // A null id leaves slot 1 NULL, which the NOT NULL primary key rejects.
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    /**
     * Must bind exactly as the DatabaseStatement overload above does.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineTeam entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineTeam readEntity(Cursor cursor, int offset) {
        OfflineTeam entity = new OfflineTeam( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineTeam entity, int offset) {
        // Overwrites an existing entity's fields in place, with null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineTeam entity, long rowId) {
        // Returns the entity's own String id; the SQLite rowId plays no part in the key.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineTeam entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineTeam entity) {
        // A null entity throws NullPointerException here, while getKey returns null for it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
