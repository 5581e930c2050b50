/*
 * Serves one SQLite table of quotes, copied from a bundled asset of the same name, to callers
 * through query and update. onCreate builds DatabaseHelper, whose constructor puts the asset copy
 * in place before getWritableDatabase opens it, then shuffles the order column so quotes appear in
 * a new sequence each time the provider is created. Queries always sort by that shuffled column
 * and then id, whatever sortOrder the caller passes, and register the cursor for change
 * notification. update writes rows and notifies the same URI so open cursors reload. delete
 * returns -1, and insert and getType return null.
 */
package com.prinero.ursus.devita.eng.free;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QuoteContentProvider extends ContentProvider {

    public static final String AUTHORITY = "content://" + "com.prinero.ursus.devita.eng.free" + ".provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.prinero.ursus.devita.eng.free" + ".provider");
    public static final String TABLE_NAME = "vyroky";
    public static final String COLUMN_ORDER = "poradie";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MESSAGE = "vyrok";
    public static final String COLUMN_AUTHOR = "autor";
    public static final String COLUMN_FAVOURITE = "oblubene";
    public static final int ROW_COUNT = 101;
    private static final String DATABASE_NAME = "devita_eng_free.db";
    /**
     * Compared with the version saved in shared preferences; changing it makes the next start
     * delete the database and copy it again from the asset.
     */
    private static final int DATABASE_VERSION = 1;
    private Context context;
    private ContentResolver resolver;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        context = getContext();
        // The helper's constructor copies the asset before the open call. Its onCreate and
        // onUpgrade are empty, so all tables come from the copied file.
        db = new DatabaseHelper().getWritableDatabase();
        resolver = context.getContentResolver();
        resolver.registerContentObserver(CONTENT_URI, true, new MyContentObserver());
        // Must run after db is assigned; the shuffle is written to the database file.
        randomize();
        return true;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return -1;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection
            , final String[] selectionArgs, final String sortOrder) {
        // Ties in poradie are broken by id, because randomize can give several rows the same
        // value.
        final Cursor cursor = db.query(TABLE_NAME, projection, selection
                , selectionArgs, null, null
                , String.format("%s,%s ASC", COLUMN_ORDER, COLUMN_ID));
        // Lets the notifyChange in update reach observers of this cursor so they requery.
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // The selection goes straight to SQLite, so a null selection updates every row; the return
        // is the number of rows changed, possibly 0.
        final int updatedRowsCount = db.update(TABLE_NAME, values, selection, selectionArgs);
        resolver.notifyChange(uri, null);
        return updatedRowsCount;
    }

    private void randomize() {
        // RANDOM() is a signed 64-bit integer, so the remainder can be negative and ABS folds it
        // into 0..count-1. Values can repeat, so this is not a permutation. Example with 101 rows:
        // RANDOM() = -250 gives -250 % 101 = -48, stored as 48.
        db.execSQL("UPDATE vyroky SET poradie= ABS (RANDOM() % (SELECT COUNT(id) FROM VYROKY))");
    }

    /**
     * Inner class that reads the provider's context field, so it can only be built after onCreate
     * has set context.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final String PREFS_DATABASE_VERSION_KEY = "database_version";

        public DatabaseHelper() {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Runs before any open call, so a stale file is removed or a fresh copy written before
            // SQLiteOpenHelper touches the path.
            initializeDatabase();
        }

        private boolean databaseExists() {
            File database = context.getDatabasePath(DATABASE_NAME);
            return database.exists();
        }

        private void initializeDatabase() {
            // A stored version that differs from DATABASE_VERSION discards the existing file. A
            // missing entry means no copy has finished, so it counts as version 0.
            if (databaseExists()) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                int databaseVersion = sharedPrefs.getInt(PREFS_DATABASE_VERSION_KEY, 0);
                if (DATABASE_VERSION != databaseVersion) {
                    File database = context.getDatabasePath(DATABASE_NAME);
                    database.delete();
                }
            }
            // Checked again because the delete above may have just removed the file; a file whose
            // stored version matches is kept as it is.
            if (!databaseExists()) {
                writeDatabase();
            }
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }

        /**
         * Copies the asset byte for byte in 1 KB chunks. The version is saved only after the whole
         * copy is flushed, so if an IOException interrupts it there is no matching entry, and the
         * next start deletes the partial file and copies again.
         */
        private void writeDatabase() {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String databaseDirectory = context.getDatabasePath(DATABASE_NAME).getParent();
            String databasePath = context.getDatabasePath(DATABASE_NAME).getPath();
            File databasePathFile = new File(databaseDirectory);
            // mkdir creates only the last directory level; if it fails, nothing is copied and no
            // version is saved.
            if (!databasePathFile.exists() && !databasePathFile.mkdir()) {
                Log.d("MainActivity", "Unable to create database directory");
            } else {
                try {
                    inputStream = context.getAssets().open(DATABASE_NAME);
                    outputStream = new FileOutputStream(databasePath);
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt(PREFS_DATABASE_VERSION_KEY, DATABASE_VERSION);
                    // commit writes synchronously, so the version is saved before the database is
                    // opened.
                    editor.commit();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (final IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            super(null);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
        }
    }


}
