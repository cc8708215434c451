/*
 * Shared mutable flags: audio play and record state on one static instance, and a static
 * recording-type string.
 */
package com.bellelia.backgroundvideorecorder.utils;

public class AppState {
    public static final AppState instance = new AppState();

    public boolean isAudioPlaying = false;
    public boolean isAudioRecording = false;
    public static String recordingType = "none";
}
