/*
 * Maps OfflineVoiceNote objects to and from a four-column SQLite table through greenDAO's
 * AbstractDao, keyed by the String id. bindValues writes the id, page number, url and parent
 * resource id into statement slots 1 to 4. readEntity reads them back from cursor columns offset
 * to offset + 3. PARENT_RES_ID is a plain TEXT column with no foreign key, so the table itself
 * does not tie a note to an existing resource row.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;

/**
 * DAO for table "OFFLINE_VOICE_NOTE", keyed by note id; ParentResId is the resource it belongs to.
 */
public class OfflineVoiceNoteDao extends AbstractDao<OfflineVoiceNote, String> {

    /**
     * Must match the literal table name in createTable and dropTable.
     */
    public static final String TABLENAME = "OFFLINE_VOICE_NOTE";

    /**
     * Properties of entity OfflineVoiceNote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        /**
         * Primitive int, so PAGE_NO is NOT NULL and always bound; ordinal 1 is cursor column
         * offset + 1 and statement slot 2.
         */
        public final static Property PageNo = new Property(1, int.class, "pageNo", false, "PAGE_NO");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        /**
         * Ordinal 3 is the last column: cursor column offset + 3 and statement slot 4.
         */
        public final static Property ParentResId = new Property(3, String.class, "parentResId", false, "PARENT_RES_ID");
    }

    public OfflineVoiceNoteDao(DaoConfig config) {
        super(config);
    }

    public OfflineVoiceNoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes the call do nothing when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_VOICE_NOTE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PAGE_NO\" INTEGER NOT NULL," + // 1: pageNo
                "\"URL\" TEXT," + // 2: url
                "\"PARENT_RES_ID\" TEXT);"); // 3: parentResId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_VOICE_NOTE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineVoiceNote entity) {
        // Clearing the reused statement makes a skipped null url or parentResId bind as NULL, not
        // as the previous note's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and the NOT NULL primary key rejects the row.
            stmt.bindString(1, id);
        }

        // The int page number widens to long for binding; a primitive needs no null check.
        stmt.bindLong(2, entity.getPageNo());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String parentResId = entity.getParentResId();
        if (parentResId != null) {
            stmt.bindString(4, parentResId);
        }
    }

    /**
     * Must stay identical to the DatabaseStatement overload above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineVoiceNote entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        stmt.bindLong(2, entity.getPageNo());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String parentResId = entity.getParentResId();
        if (parentResId != null) {
            stmt.bindString(4, parentResId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineVoiceNote readEntity(Cursor cursor, int offset) {
        // pageNo is read with getInt and no isNull check, matching its NOT NULL column.
        OfflineVoiceNote entity = new OfflineVoiceNote( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.getInt(offset + 1), // pageNo
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // parentResId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineVoiceNote entity, int offset) {
        // Overwrites each field of an existing note in place, mirroring the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPageNo(cursor.getInt(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setParentResId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineVoiceNote entity, long rowId) {
        // The String id is the key, so the SQLite rowId is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineVoiceNote entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineVoiceNote entity) {
        // Calls getId() directly, so a null entity throws NullPointerException, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
