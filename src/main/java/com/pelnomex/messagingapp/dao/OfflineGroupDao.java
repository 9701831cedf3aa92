/*
 * Stores OfflineGroup objects in one SQLite table through greenDAO's AbstractDao, keyed by a
 * String id rather than a generated number. bindValues writes each field to its one-based
 * parameter, using the shared converter to turn the bookmarks list into a single string.
 * readEntity reverses this from a cursor, turning the stored string back into a list. Because the
 * key is text, the insert's row id is ignored and the entity's own id stays its key, so the id has
 * to be set before inserting. The Properties ordinals, column order, bind indexes and cursor
 * offsets must change together.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.offline.OfflineGroup;

/**
 * DAO for table "OFFLINE_GROUP", keyed by group id. Bookmarks are one comma-joined column (see
 * OfflineGroup.StringConverter).
 */
public class OfflineGroupDao extends AbstractDao<OfflineGroup, String> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "OFFLINE_GROUP";

    /**
     * Properties of entity OfflineGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the primary key (fourth argument true). Its column is TEXT, so this DAO's key type
         * is String.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Parent_team_id = new Property(2, String.class, "parent_team_id", false, "PARENT_TEAM_ID");
        public final static Property LessPlanId = new Property(3, String.class, "lessPlanId", false, "LESS_PLAN_ID");
        public final static Property PageIndexMapping = new Property(4, String.class, "pageIndexMapping", false, "PAGE_INDEX_MAPPING");
        public final static Property TotalPages = new Property(5, int.class, "totalPages", false, "TOTAL_PAGES");
        public final static Property TrainingExpiryDate = new Property(6, long.class, "trainingExpiryDate", false, "TRAINING_EXPIRY_DATE");
        public final static Property LastSyncedDate = new Property(7, long.class, "lastSyncedDate", false, "LAST_SYNCED_DATE");
        public final static Property TrainingValidityDays = new Property(8, int.class, "trainingValidityDays", false, "TRAINING_VALIDITY_DAYS");
        public final static Property IsDownloaded = new Property(9, boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
        /**
         * Bookmarks is declared as String because the column holds the converted form of the
         * entity's ArrayList, not the list itself.
         */
        public final static Property Bookmarks = new Property(10, String.class, "bookmarks", false, "BOOKMARKS");
    }

    /**
     * One converter per DAO, used both when writing and when reading the bookmarks column. This
     * class only ever calls it with non-null values.
     */
    private final OfflineGroup.StringConverter bookmarksConverter = new OfflineGroup.StringConverter();

    /**
     * The DaoSession form ties the DAO to a session, and this form builds it from the config
     * alone.
     */
    public OfflineGroupDao(DaoConfig config) {
        super(config);
    }

    public OfflineGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true skips creation when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is TEXT PRIMARY KEY NOT NULL, so unlike the numeric keys it is not a rowid alias and
        // SQLite will not generate it. Every row needs a non-null id.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_GROUP\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PARENT_TEAM_ID\" TEXT," + // 2: parent_team_id
                "\"LESS_PLAN_ID\" TEXT," + // 3: lessPlanId
                "\"PAGE_INDEX_MAPPING\" TEXT," + // 4: pageIndexMapping
                "\"TOTAL_PAGES\" INTEGER NOT NULL," + // 5: totalPages
                "\"TRAINING_EXPIRY_DATE\" INTEGER NOT NULL," + // 6: trainingExpiryDate
                "\"LAST_SYNCED_DATE\" INTEGER NOT NULL," + // 7: lastSyncedDate
                "\"TRAINING_VALIDITY_DAYS\" INTEGER NOT NULL," + // 8: trainingValidityDays
                "\"IS_DOWNLOADED\" INTEGER NOT NULL," + // 9: isDownloaded
                "\"BOOKMARKS\" TEXT);"); // 10: bookmarks
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_GROUP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineGroup entity) {
        // Clears previous bindings so that skipped null fields insert NULL rather than the last
        // entity's values.
        stmt.clearBindings();

        String id = entity.getId();
        // A null id is left unbound, and the NOT NULL constraint on ID then rejects the insert.
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String parent_team_id = entity.getParent_team_id();
        if (parent_team_id != null) {
            stmt.bindString(3, parent_team_id);
        }

        String lessPlanId = entity.getLessPlanId();
        if (lessPlanId != null) {
            stmt.bindString(4, lessPlanId);
        }

        String pageIndexMapping = entity.getPageIndexMapping();
        if (pageIndexMapping != null) {
            stmt.bindString(5, pageIndexMapping);
        }

        // totalPages, the two long dates, trainingValidityDays and isDownloaded are primitives, so
        // they are always bound to their NOT NULL columns.
        stmt.bindLong(6, entity.getTotalPages());

        stmt.bindLong(7, entity.getTrainingExpiryDate());

        stmt.bindLong(8, entity.getLastSyncedDate());

        stmt.bindLong(9, entity.getTrainingValidityDays());

        // isDownloaded true binds 1 and false binds 0.
        stmt.bindLong(10, entity.getIsDownloaded() ? 1L: 0L);

        ArrayList<String> bookmarks = entity.getBookmarks();
        // A null list is stored as NULL without calling the converter. An empty list is non-null,
        // so it is converted and stored.
        if (bookmarks != null) {
            stmt.bindString(11, bookmarksConverter.convertToDatabaseValue(bookmarks));
        }
    }

    /**
     * Mirrors the DatabaseStatement overload above index for index; the two must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineGroup entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String parent_team_id = entity.getParent_team_id();
        if (parent_team_id != null) {
            stmt.bindString(3, parent_team_id);
        }

        String lessPlanId = entity.getLessPlanId();
        if (lessPlanId != null) {
            stmt.bindString(4, lessPlanId);
        }

        String pageIndexMapping = entity.getPageIndexMapping();
        if (pageIndexMapping != null) {
            stmt.bindString(5, pageIndexMapping);
        }

        stmt.bindLong(6, entity.getTotalPages());

        stmt.bindLong(7, entity.getTrainingExpiryDate());

        stmt.bindLong(8, entity.getLastSyncedDate());

        stmt.bindLong(9, entity.getTrainingValidityDays());

        stmt.bindLong(10, entity.getIsDownloaded() ? 1L: 0L);

        ArrayList<String> bookmarks = entity.getBookmarks();
        if (bookmarks != null) {
            stmt.bindString(11, bookmarksConverter.convertToDatabaseValue(bookmarks));
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key column is read as a String at offset + 0, the first column of this entity in the
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineGroup readEntity(Cursor cursor, int offset) {
        // Reads each column at offset plus its ordinal: with offset 0, totalPages comes from
        // column 5 and bookmarks from column 10. A NULL bookmarks column gives a null list, while
        // any stored string goes through the converter.
        OfflineGroup entity = new OfflineGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // parent_team_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lessPlanId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pageIndexMapping
            cursor.getInt(offset + 5), // totalPages
            cursor.getLong(offset + 6), // trainingExpiryDate
            cursor.getLong(offset + 7), // lastSyncedDate
            cursor.getInt(offset + 8), // trainingValidityDays
            cursor.getShort(offset + 9) != 0, // isDownloaded
            cursor.isNull(offset + 10) ? null : bookmarksConverter.convertToEntityProperty(cursor.getString(offset + 10)) // bookmarks
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineGroup entity, int offset) {
        // Fills an existing entity in place with the same column mapping as the constructor path
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParent_team_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLessPlanId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPageIndexMapping(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTotalPages(cursor.getInt(offset + 5));
        entity.setTrainingExpiryDate(cursor.getLong(offset + 6));
        entity.setLastSyncedDate(cursor.getLong(offset + 7));
        entity.setTrainingValidityDays(cursor.getInt(offset + 8));
        // Any non-zero stored value reads back as true.
        entity.setIsDownloaded(cursor.getShort(offset + 9) != 0);
        // Same null handling as the constructor path: NULL stays null rather than becoming an
        // empty list.
        entity.setBookmarks(cursor.isNull(offset + 10) ? null : bookmarksConverter.convertToEntityProperty(cursor.getString(offset + 10)));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineGroup entity, long rowId) {
        // A TEXT primary key is not the rowid, so the insert's row id is unused and the entity's
        // existing id is returned unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineGroup entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineGroup entity) {
        // An entity with a null id counts as keyless, so greenDAO's save would take the insert
        // path for it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows updates of rows matched by id.
        return true;
    }

}
