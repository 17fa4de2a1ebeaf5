/*
 * Keeps favourite channels in one SQLite table at schema version 1, where rows are checked and
 * deleted by title and inserted from a ContentValues the caller builds.
 */
package com.example.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the favourite channels, each kept with the extras the player received and
 * found by its title.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "fbxtv.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only id is a key and title has no UNIQUE constraint, so adding a title twice stores two
        // rows, and removeFavouriteById then deletes both.
        db.execSQL("CREATE TABLE favourite (id INTEGER PRIMARY KEY AUTOINCREMENT, num_chaine INTEGER,"
                + " isTnt TEXT, title TEXT, image TEXT, url_sd TEXT, url_hd TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean getFavouriteById(String title) {
        try (Cursor cursor = getReadableDatabase().query("favourite", null, "title = ?",
                new String[]{title}, null, null, null)) {
            // True when one or more rows share the title; try-with-resources closes the cursor
            // even if the count throws.
            return cursor.getCount() > 0;
        }
    }

    public void removeFavouriteById(String title) {
        getWritableDatabase().delete("favourite", "title = ?", new String[]{title});
    }

    /**
     * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, and that
     * value is dropped here.
     */
    public void addFavourite(String table, ContentValues values, String nullColumnHack) {
        getWritableDatabase().insert(table, nullColumnHack, values);
    }
}
