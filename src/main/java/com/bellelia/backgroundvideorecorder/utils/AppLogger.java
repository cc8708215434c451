/*
 * Thin wrappers over android.util.Log that put a fixed marker before every debug and error
 * message. ex logs a separator line with an empty tag and then prints the stack trace.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.util.Log;

public abstract class AppLogger {
    public static void d(String tag, String string) {
        Log.d(tag, "@NKD VR: " + string);
    }

    public static void e(String tag, String string) {
        Log.e(tag, "@NKD VR: " + string);
    }

    public static void ex(Exception ex) {
        Log.d("", "=====================================================================\n");
        ex.printStackTrace();
    }
}
