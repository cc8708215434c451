package com.bellelia.backgroundvideorecorder.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's language. The code is kept under "app_language" in SharePref's file, where the settings
 * screen reads it too.
 */
public abstract class LocaleHelper {

    /**
     * Saves the code and returns a context whose configuration has that locale. Activities wrap
     * their base context with it in attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        new SharePref(context).setString("app_language", language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    /**
     * The saved code, else the device's language.
     */
    public static String getLanguage(Context context) {
        return new SharePref(context).getString("app_language", Locale.getDefault().getLanguage());
    }

    public static void setLanguageSelected(Context context, boolean selected) {
        new SharePref(context).sharedPreferences.edit().putBoolean("language_selected", selected).apply();
    }
}
