/*
 * A content provider that maps each URI path to a table in a SQLite database opened through
 * LogDatabaseHelper, and serves asset videos as file descriptors. A URI becomes a match code, and
 * the code picks the table. Codes above INIT stand for the init paths, which write without marking
 * rows for sync and without notices. query, insert, update and delete all call match, which
 * rejects the video path, so videos can only be opened through openAssetFile.
 */
package com.elrotro.mgarden.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * The study record store (log.sqlite) under content://com.elrotro.appstore.lo.provider.
 * <ul>
 * <li>/{table}: plain writes. Writes to update_class/update_ch mark the row for upload
 * (is_need_sync=1, modification_time=now) and notify /{table}/update; writes to the other
 * tables notify /{table}. JobQueueManager queues the upload jobs from these notices.</li>
 * <li>/update_class/init, /update_ch/init: server sync writes, stored as given, no notice.</li>
 * <li>/assets/videos/{name}.mp4: the video from the app's assets.</li>
 * </ul>
 */
public class LogProvider extends ContentProvider {

    public static final String AUTHORITY = "com.elrotro.appstore.lo.provider";

    /**
     * Each table code is also its index in TABLES, so codes and array entries must stay in step.
     */
    private static final int UPDATE_CLASS = 1;
    private static final int UPDATE_CH = 2;
    private static final int REC_CLASS = 3;
    private static final int REC_CH = 4;
    private static final int REC_WRONG = 5;
    private static final int CH_COIN = 6;
    private static final int ANALYZE_DATA = 7;
    /**
     * Init paths use the table code plus INIT. For example, update_class/init is 101, and table
     * maps 101 % 100 back to 1, that is update_class. Table codes must therefore stay below INIT.
     */
    private static final int INIT = 100;
    private static final int ASSET_VIDEO = 200;

    /**
     * Index 0 is null because the codes start at 1.
     */
    private static final String[] TABLES = {null, "update_class", "update_ch", "rec_class", "rec_ch",
            "rec_wrong", "ch_coin", "analyze_data"};

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Registers one path per table, from code 1 through 7, named exactly as the table.
        for (int code = UPDATE_CLASS; code <= ANALYZE_DATA; code++) {
            matcher.addURI(AUTHORITY, TABLES[code], code);
        }
        matcher.addURI(AUTHORITY, "update_class/init", UPDATE_CLASS + INIT);
        matcher.addURI(AUTHORITY, "update_ch/init", UPDATE_CH + INIT);
        matcher.addURI(AUTHORITY, "assets/videos/*", ASSET_VIDEO);
    }

    private LogDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new LogDatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = matcher.match(uri);
        // ASSET_VIDEO is rejected here so that a video URI can never reach a table operation.
        // TABLES[200 % 100] would be out of range anyway.
        if (code == UriMatcher.NO_MATCH || code == ASSET_VIDEO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String table(int code) {
        return TABLES[code % INIT];
    }

    /** Plain writes to the progress tables are to be uploaded. */
    private static void markForSync(int code, ContentValues values) {
        if (code == UPDATE_CLASS || code == UPDATE_CH) {
            values.put("is_need_sync", 1);
            values.put("modification_time", System.currentTimeMillis());
        }
    }

    /** Tells the observers which table changed; server sync writes (/init) stay silent. */
    private void notifyChange(int code) {
        // Codes above INIT come from the init paths, so those writes send no notice.
        if (code > INIT) {
            return;
        }
        String path = table(code);
        if (code == UPDATE_CLASS || code == UPDATE_CH) {
            path = path + "/update";
        }
        // The null observer argument means no observer is skipped.
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + path), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(table(code), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // This is checked before match, because match throws for the video code.
        if (matcher.match(uri) == ASSET_VIDEO) {
            return "video/mp4";
        }
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(match(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // The incoming values are copied, so the play_id and sync fields added below never change
        // the caller's object. A null argument gives an empty row.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // Only rec_class and rec_ch rows get a random UUID play_id, and only when the caller gave
        // none.
        if ((code == REC_CLASS || code == REC_CH) && row.get("play_id") == null) {
            row.put("play_id", UUID.randomUUID().toString());
        }
        markForSync(code, row);
        long id = dbHelper.getWritableDatabase().insert(table(code), null, row);
        // SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no notice is
        // sent.
        if (id == -1) {
            return null;
        }
        notifyChange(code);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = dbHelper.getWritableDatabase().delete(table(code), selection, selectionArgs);
        // A notice is only sent when rows really changed; a delete that matched nothing stays
        // silent.
        if (count > 0) {
            notifyChange(code);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        // The copy keeps markForSync from changing the caller's values.
        ContentValues row = new ContentValues(values);
        markForSync(code, row);
        int count = dbHelper.getWritableDatabase().update(table(code), row, selection, selectionArgs);
        if (count > 0) {
            notifyChange(code);
        }
        return count;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only an asset-video URI whose last segment ends in ".mp4" is served. Anything else fails
        // with FileNotFoundException.
        if (matcher.match(uri) != ASSET_VIDEO || !uri.getLastPathSegment().endsWith(".mp4")) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // The last path segment becomes a file name under the assets' videos folder, so
            // ".../assets/videos/a.mp4" opens "videos/a.mp4".
            return getContext().getAssets().openFd("videos/" + uri.getLastPathSegment());
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }
}
