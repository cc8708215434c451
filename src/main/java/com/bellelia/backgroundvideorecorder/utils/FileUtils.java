/*
 * Absolute paths for saved videos under the public DCIM folder and for audio under the public
 * Music folder, computed once when the class loads.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.os.Environment;

public abstract class FileUtils {

    public static final String BVR_VIDEOS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/BVR/Videos";
    public static final String BVR_AUDIO = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/NKD/Audio";
}
