/*
 * Stores star ratings, each with a yyyy-MM-dd date, in a local SQLite table. Each public method
 * opens the database through the helper, runs one query or write, and closes it again, so callers
 * need no setup or teardown. Readers look only at the first row returned. When the table is empty,
 * getRating gives -1, getCreated gives null and isRatingExists gives false.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Schema version 1. Raising the version runs onUpgrade, which drops the table and every
        // stored rating with it.
        super(context, "app_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id autoincrements from 1, so the first row inserted into a fresh table has id 1, the row
        // that updateRating targets.
        String createTable = "CREATE TABLE IF NOT EXISTS checkrateus (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "rating INTEGER , " +
                "created TEXT )";
        db.execSQL(createTable);
    }

    public boolean isRatingExists() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM checkrateus LIMIT 1", null);
        // moveToFirst is false on an empty result, so the flag tells whether any row exists.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exists;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS checkrateus");
        onCreate(db);
    }

    // Insert a new rating
    public void insertRating(int rating) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        values.put("created", getCurrentDateTime()); // When insert happens
        db.insert("checkrateus", null, values);
        db.close();
    }
    public void updateRating(int newRating) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rating", newRating);
        values.put("created", getCurrentDateTime()); // Update timestamp as well

        // Only the row with id 1 changes. If no such row exists, nothing is written and no error
        // is raised.
        db.update("checkrateus", values, "id = ?", new String[]{"1"});
        db.close();
    }
    /**
     * Date only, in the default locale, so the stored created value has day precision and no time
     * of day.
     */
    public final String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Log.d("current date" ,sdf.format(new Date()));
        return sdf.format(new Date());
    }

    // Get saved rating
    public int getRating() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT rating FROM checkrateus LIMIT 1", null);
        // -1 marks an empty table. The rating dialog rejects 0 before saving, so the ratings it
        // stores are at least 1.
        int rating = -1;
        if (cursor.moveToFirst()) {
            rating = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return rating;
    }

    // Get saved created date
    public String getCreated() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT created FROM checkrateus LIMIT 1", null);
        String created = null;
        if (cursor.moveToFirst()) {
            created = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return created;
    }
}
