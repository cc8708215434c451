/*
 * A single shared string value, held in a field that is static but not final.
 */
package com.bellelia.backgroundvideorecorder.utils;

public abstract class Constant {

    public static String CREATE_FILE_NAME = "create_file_name";
}
