/*
 * Stand-in for the easypasscodelock library (p32929.easypasscodelock), which is not served here: a
 * small working passcode lock written from the app's calls.
 */
package p32929.easypasscodelock.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import p32929.easypasscodelock.Activities.LockscreenActivity;

/**
 * Entry points of the lock. Each flow opens LockscreenActivity; the set, change and disable flows
 * open the given class when they succeed.
 */
public class EasyLock {
    private static final String KEY_PASSWORD = "password";

    public static boolean checkIsPasswordSetOrNot(Context context) {
        return getPassword(context) != null;
    }

    public static void setPassword(Context context, Class<?> next) {
        open(context, LockscreenActivity.MODE_SET, next);
    }

    public static void changePassword(Context context, Class<?> next) {
        open(context, LockscreenActivity.MODE_CHANGE, next);
    }

    public static void disablePassword(Context context, Class<?> next) {
        open(context, LockscreenActivity.MODE_DISABLE, next);
    }

    /** Opens the lock screen when a code is saved; only the right code lets the user on. */
    public static void checkPassword(Activity activity) {
        if (checkIsPasswordSetOrNot(activity)) {
            open(activity, LockscreenActivity.MODE_CHECK, null);
        }
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, null);
    }

    /** Saves the code; null removes it. */
    public static void savePassword(Context context, String password) {
        if (password == null) {
            prefs(context).edit().remove(KEY_PASSWORD).apply();
        } else {
            prefs(context).edit().putString(KEY_PASSWORD, password).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easy_lock", Context.MODE_PRIVATE);
    }

    private static void open(Context context, String mode, Class<?> next) {
        Intent intent = new Intent(context, LockscreenActivity.class)
                .putExtra(LockscreenActivity.EXTRA_MODE, mode);
        if (next != null) intent.putExtra(LockscreenActivity.EXTRA_NEXT, next.getName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
