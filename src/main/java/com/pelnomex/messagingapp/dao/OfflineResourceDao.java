/*
 * Maps OfflineResource objects to and from rows of a SQLite table through greenDAO's AbstractDao,
 * with the String id as the primary key. Writes go through bindValues, which fills insert or
 * update statement slots 1 to 11 from the entity's getters. Reads go through readEntity, which
 * pulls the same eleven columns from a cursor starting at a given offset. Properties, createTable,
 * bindValues and readEntity share one column order, so a column added or moved in one place must
 * be added or moved in all four.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.offline.OfflineResource;

/**
 * DAO for table "OFFLINE_RESOURCE", keyed by resource id (the book's group id).
 */
public class OfflineResourceDao extends AbstractDao<OfflineResource, String> {

    /**
     * Must match the table name written literally in createTable and dropTable, since neither
     * method uses this constant.
     */
    public static final String TABLENAME = "OFFLINE_RESOURCE";

    /**
     * Properties of entity OfflineResource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column's position. It equals the index in the
         * CREATE TABLE list and the cursor offset added in readEntity, and it is one less than the
         * 1-based slot used in bindValues.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property FileName = new Property(2, String.class, "fileName", false, "FILE_NAME");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Parent_group_id = new Property(4, String.class, "parent_group_id", false, "PARENT_GROUP_ID");
        /**
         * Primitive boolean, matching a NOT NULL column that holds 1 or 0.
         */
        public final static Property IsDownloadComplete = new Property(5, boolean.class, "isDownloadComplete", false, "IS_DOWNLOAD_COMPLETE");
        public final static Property DownloadId = new Property(6, long.class, "downloadId", false, "DOWNLOAD_ID");
        public final static Property PublishOn = new Property(7, long.class, "publishOn", false, "PUBLISH_ON");
        public final static Property Deadline = new Property(8, long.class, "deadline", false, "DEADLINE");
        /**
         * Boxed Boolean, unlike IsDownloadComplete, so this column may hold NULL and the entity
         * keeps three states: true, false or unknown.
         */
        public final static Property IsUserAdmin = new Property(9, Boolean.class, "isUserAdmin", false, "IS_USER_ADMIN");
        /**
         * Example: ordinal 10 maps to CREATE TABLE position 10, cursor column offset + 10 and
         * statement slot 11.
         */
        public final static Property LastVisitedPage = new Property(10, int.class, "lastVisitedPage", false, "LAST_VISITED_PAGE");
    }

    public OfflineResourceDao(DaoConfig config) {
        super(config);
    }

    /**
     * Hands AbstractDao the owning session along with the config.
     */
    public OfflineResourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false,
        // execSQL fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_RESOURCE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"FILE_NAME\" TEXT," + // 2: fileName
                "\"TYPE\" TEXT," + // 3: type
                "\"PARENT_GROUP_ID\" TEXT," + // 4: parent_group_id
                "\"IS_DOWNLOAD_COMPLETE\" INTEGER NOT NULL," + // 5: isDownloadComplete
                "\"DOWNLOAD_ID\" INTEGER NOT NULL," + // 6: downloadId
                "\"PUBLISH_ON\" INTEGER NOT NULL," + // 7: publishOn
                "\"DEADLINE\" INTEGER NOT NULL," + // 8: deadline
                "\"IS_USER_ADMIN\" INTEGER," + // 9: isUserAdmin
                "\"LAST_VISITED_PAGE\" INTEGER NOT NULL);"); // 10: lastVisitedPage
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_RESOURCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineResource entity) {
        // Statements are reused between entities, and a null field below skips its bind. Clearing
        // first makes each skipped slot NULL instead of the previous entity's value.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL, which the NOT NULL primary key rejects, so the id must be
        // set before the entity is stored.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(3, fileName);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String parent_group_id = entity.getParent_group_id();
        if (parent_group_id != null) {
            stmt.bindString(5, parent_group_id);
        }

        // Stored as 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(6, entity.getIsDownloadComplete() ? 1L: 0L);

        stmt.bindLong(7, entity.getDownloadId());

        stmt.bindLong(8, entity.getPublishOn());

        stmt.bindLong(9, entity.getDeadline());

        // Bound only when present, so null stays NULL in the column and readEntity restores it as
        // null.
        Boolean isUserAdmin = entity.getIsUserAdmin();
        if (isUserAdmin != null) {
            stmt.bindLong(10, isUserAdmin ? 1L: 0L);
        }

        stmt.bindLong(11, entity.getLastVisitedPage());
    }

    /**
     * Same bindings as the DatabaseStatement overload above, for a plain Android SQLiteStatement;
     * the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineResource entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(3, fileName);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String parent_group_id = entity.getParent_group_id();
        if (parent_group_id != null) {
            stmt.bindString(5, parent_group_id);
        }

        stmt.bindLong(6, entity.getIsDownloadComplete() ? 1L: 0L);

        stmt.bindLong(7, entity.getDownloadId());

        stmt.bindLong(8, entity.getPublishOn());

        stmt.bindLong(9, entity.getDeadline());

        Boolean isUserAdmin = entity.getIsUserAdmin();
        if (isUserAdmin != null) {
            stmt.bindLong(10, isUserAdmin ? 1L: 0L);
        }

        stmt.bindLong(11, entity.getLastVisitedPage());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column offset + 0, the ID column; the offset lets the row's columns start
        // anywhere in a wider cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineResource readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order exactly, e.g. cursor column offset + 6 becomes
        // downloadId. NOT NULL columns are read without an isNull check.
        OfflineResource entity = new OfflineResource( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fileName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parent_group_id
            cursor.getShort(offset + 5) != 0, // isDownloadComplete
            cursor.getLong(offset + 6), // downloadId
            cursor.getLong(offset + 7), // publishOn
            cursor.getLong(offset + 8), // deadline
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isUserAdmin
            cursor.getInt(offset + 10) // lastVisitedPage
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineResource entity, int offset) {
        // Overwrites every field of an existing entity in place with the row's values, using the
        // same offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParent_group_id(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsDownloadComplete(cursor.getShort(offset + 5) != 0);
        entity.setDownloadId(cursor.getLong(offset + 6));
        entity.setPublishOn(cursor.getLong(offset + 7));
        entity.setDeadline(cursor.getLong(offset + 8));
        // The isNull check comes first because getShort returns a primitive and cannot report a
        // missing value; without it a NULL column would read as false instead of null.
        entity.setIsUserAdmin(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setLastVisitedPage(cursor.getInt(offset + 10));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineResource entity, long rowId) {
        // The key is the caller-supplied String id, not SQLite's rowId, so rowId is ignored and
        // the id is returned unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineResource entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineResource entity) {
        // Unlike getKey, this calls entity.getId() directly, so a null entity throws
        // NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that OfflineResource instances may be changed in place, which the
        // setter-based readEntity(Cursor, OfflineResource, int) does.
        return true;
    }

}
