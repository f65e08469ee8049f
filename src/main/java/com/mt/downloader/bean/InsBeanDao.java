/*
 * Maps DownloadRecord objects to rows of the INS_BEAN SQLite table for greenDAO. Properties gives
 * each column an ordinal; bindValues writes an entity's fields into a statement in that order, and
 * readEntity reads a cursor row back by the same ordinals. The row id is the key and is written
 * into the entity after an insert. createTable, Properties, bindValues and readEntity must keep
 * one column order; changing one without the others puts values in the wrong columns.
 */
package com.mt.downloader.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.common.downloader.db.DaoSession;
import app.core.feature.model.DownloadRecord;

/**
 * DAO for table "INS_BEAN" holding the downloaded posts. A post link (Url) is stored once: a
 * second insert of the same link fails.
 */
public class InsBeanDao extends AbstractDao<DownloadRecord, Long> {

    public static final String TABLENAME = "INS_BEAN";

    /**
     * Properties of entity DownloadRecord; ordinals follow the column order.
     */
    public static class Properties {
        /**
         * Id is a nullable Long so a record not yet stored has no id and gets one from
         * AUTOINCREMENT on insert.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Url = new Property(1, String.class, "url", false, "URL");
        public static final Property Urls = new Property(2, String.class, "urls", false, "URLS");
        /**
         * Type, AppId and Time are primitives, matching the NOT NULL columns, so they are never
         * null in either direction.
         */
        public static final Property Type = new Property(3, int.class, "type", false, "TYPE");
        public static final Property AppId = new Property(4, int.class, "appId", false, "APP_ID");
        public static final Property UserId = new Property(5, String.class, "userId", false, "USER_ID");
        public static final Property UserName = new Property(6, String.class, "userName", false, "USER_NAME");
        public static final Property Avatar = new Property(7, String.class, "avatar", false, "AVATAR");
        public static final Property Content = new Property(8, String.class, "content", false, "CONTENT");
        public static final Property Label = new Property(9, String.class, "label", false, "LABEL");
        public static final Property Time = new Property(10, long.class, "time", false, "TIME");
        public static final Property H5Url = new Property(11, String.class, "h5Url", false, "H5_URL");
        public static final Property Path = new Property(12, String.class, "path", false, "PATH");
    }

    public InsBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on an existing table; without it, creating
        // an existing table fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"INS_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"URL\" TEXT UNIQUE ," +
                "\"URLS\" TEXT ," +
                "\"TYPE\" INTEGER NOT NULL ," +
                "\"APP_ID\" INTEGER NOT NULL ," +
                "\"USER_ID\" TEXT ," +
                "\"USER_NAME\" TEXT ," +
                "\"AVATAR\" TEXT ," +
                "\"CONTENT\" TEXT ," +
                "\"LABEL\" TEXT ," +
                "\"TIME\" INTEGER NOT NULL ," +
                "\"H5_URL\" TEXT ," +
                "\"PATH\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadRecord entity) {
        // Clearing first resets every slot to NULL, so a null field skipped below is stored as
        // NULL and not as a value left by the last entity bound to this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind slots are 1-based, so each slot is the property ordinal plus one: Url, ordinal
            // 1, binds to slot 2.
            stmt.bindLong(1, id);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String urls = entity.getUrls();
        if (urls != null) {
            stmt.bindString(3, urls);
        }
        // Type and appId are bound unconditionally because their columns are NOT NULL.
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getAppId());

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(6, userId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(7, userName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(8, avatar);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(9, content);
        }

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(10, label);
        }
        // Time is bound unconditionally for the same NOT NULL reason.
        stmt.bindLong(11, entity.getTime());

        String h5Url = entity.getH5Url();
        if (h5Url != null) {
            stmt.bindString(12, h5Url);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(13, path);
        }
    }

    /**
     * The plain SQLite statement binds the same values through greenDAO's wrapper.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key sits at offset
        // + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownloadRecord readEntity(Cursor cursor, int offset) {
        DownloadRecord entity = new DownloadRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadRecord entity, int offset) {
        // Each column is read at offset plus its ordinal; nullable columns are checked with isNull
        // so SQL NULL becomes Java null instead of 0 or a default.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrls(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // NOT NULL integer columns are read directly with no null check.
        entity.setType(cursor.getInt(offset + 3));
        entity.setAppId(cursor.getInt(offset + 4));
        entity.setUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAvatar(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContent(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLabel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTime(cursor.getLong(offset + 10));
        entity.setH5Url(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPath(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadRecord entity, long rowId) {
        // The rowid SQLite assigns to the insert becomes the entity's id, so later updates or
        // deletes of the same object find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadRecord entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadRecord entity) {
        // A record without an id has not been inserted or read from the table.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
