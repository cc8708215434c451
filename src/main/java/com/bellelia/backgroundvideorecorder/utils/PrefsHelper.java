package com.bellelia.backgroundvideorecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The counter lives in the package-private prefs file under "event_counter". apply() writes to
 * disk in the background.
 */
public abstract class PrefsHelper {

    // Increment counter
    public static void incrementCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The read and the write are separate steps, so two concurrent callers can both read the
        // same count.
        int count = prefs.getInt("event_counter", 0);
        prefs.edit().putInt("event_counter", count + 1).apply();
    }

    // Reset counter to 0
    public static void resetCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putInt("event_counter", 0).apply();
    }

    // Get current counter
    public static int getCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("event_counter", 0);
    }

    /**
     * Returns whole days since created, truncated toward zero. It returns 0 for null or for text
     * that doesn't match "yyyy-MM-dd", the format that DBHelper stores.
     */
    public static int getDateDiff(String created) {
        if (created == null) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date createdDate = sdf.parse(created);
            Date currentDate = new Date();

            if (createdDate == null) return 0;

            long diffInMillis = currentDate.getTime() - createdDate.getTime();
            // A day is 86,400,000 ms. For example, 36 hours (129,600,000 ms) gives 1.
            long diffInDays = diffInMillis / (1000 * 60 * 60 * 24); // convert ms to days

            return (int) diffInDays;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
