/*
 * Backs the "media" content authority in tests with an in-memory SQLite database. Each query,
 * insert, delete and update turns the uri's second and third path segments into a table name and
 * passes the call on to SQLite. Every cursor that query returns is also kept in the static cursors
 * list, which all instances share.
 */
package app.photo.picker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for tests: one SQLite table per collection (images/media,
 * video/media, images/thumbnails) with the columns the app reads. Register it under the
 * "media" authority with Robolectric.setupContentProvider.
 */
public class GalleryProvider extends ContentProvider {
    /** Every cursor handed out, to see that the app closes them. */
    public static final List<Cursor> cursors = new ArrayList<>();
    /**
     * Set in onCreate, and every other method needs it, so onCreate must run before any call
     * reaches the provider.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so each provider instance starts empty and
        // keeps nothing afterwards.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images_media", "video_media", "images_thumbnails"}) {
            // All three tables get one schema, so columns a table does not use simply stay null.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, image_id INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(1) + "_" + segments.get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, selection, args, null, null, sortOrder);
        // The list is static and only grows, so a caller must clear it between runs.
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's new row id is appended as is, so the first image insert returns
        // .../images/media/1.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }
}
