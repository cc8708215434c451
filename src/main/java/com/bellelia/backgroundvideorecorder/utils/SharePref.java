/*
 * Keeps the app's settings in the shared "PRIVATE" preferences file, giving each setting a typed
 * getter and setter pair under a fixed key. Setters write with apply(), which updates the
 * in-memory copy at once and saves to disk in the background, so a read straight after a write
 * already sees the new value. Getters return a fixed default when a key was never written. The
 * home-screen widget reads the IS_AUDIO_RECORDING flag from here to decide which recording service
 * to start or stop.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.util.Log;
import android.view.View;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;

import p32929.easypasscodelock.Utils.EasyLock;

public class SharePref {
    public SharedPreferences sharedPreferences;
    public Context context;

    public SharePref(Context ctx) {
        this.context = ctx;
        // All instances share the "PRIVATE" file, so a value set through one SharePref is seen by
        // every other.
        this.sharedPreferences = ctx.getSharedPreferences("PRIVATE", Context.MODE_PRIVATE);
    }
    /**
     * Logs the value with its readable label before storing it, so a value outside the known
     * quality constants shows in the log as "Unknown Quality".
     */
    public void setResolution(int resolution) {
        Log.d("SharePref", "Setting resolution to: " + resolution + " (" + getReadableQuality(resolution) + ")");
        this.sharedPreferences.edit().putInt("RESOLUTION", resolution).apply();
    }
    public int getResolution() {
        // A fresh install reads "720p".
        int res = this.sharedPreferences.getInt("RESOLUTION", CamcorderProfile.QUALITY_720P);
        Log.d("SharePref", "Getting resolution: " + res + " (" + getReadableQuality(res) + ")");
        return res;
    }
    /**
     * Generic accessors share keys with the typed ones, so storing a String under a key such as
     * "RESOLUTION" makes the later getInt read throw ClassCastException.
     */
    public String getString(String key, String def) {
        return this.sharedPreferences.getString(key, def);
    }
    public void setString(String key, String value) {
        this.sharedPreferences.edit().putString(key, value).apply();
    }
    
    /**
     * Returns human-readable text for quality values
     */
    public final String getReadableQuality(int quality) {
        // Only the seven CamcorderProfile constants below have labels, and any other int gets
        // "Unknown Quality"; the result is used only for log text in this class.
        switch (quality) {
            case CamcorderProfile.QUALITY_LOW:
                return "Low Quality";
            case CamcorderProfile.QUALITY_HIGH:
                return "High Quality";
            case CamcorderProfile.QUALITY_QVGA:
                return "QVGA";
            case CamcorderProfile.QUALITY_CIF:
                return "CIF";
            case CamcorderProfile.QUALITY_480P:
                return "480p";
            case CamcorderProfile.QUALITY_720P:
                return "720p";
            case CamcorderProfile.QUALITY_1080P:
                return "1080p";
            default:
                return "Unknown Quality";
        }
    }

    public void setLosslessMode(boolean isLossless) {
        this.sharedPreferences.edit().putBoolean("lossless_mode", isLossless).apply();
    }

    public boolean getLosslessMode() {
        // Lossless mode defaults to true, while every other boolean setting in this class defaults
        // to false.
        return this.sharedPreferences.getBoolean("lossless_mode", true);
    }
    public void setCameraFront(int camera) {
        this.sharedPreferences.edit().putInt("CAMERA_FRONT", camera).apply();
    }
    public int getCameraFront() {
        // Returns 0 when no camera choice has been stored.
        return this.sharedPreferences.getInt("CAMERA_FRONT", 0);
    }
    public int getCameraSize() {
        // Returns 1 when CAMERA_SIZE was never written.
        return this.sharedPreferences.getInt("CAMERA_SIZE", 1);
    }
    public void setPreviewCamera(boolean camera) {
        this.sharedPreferences.edit().putBoolean("PREVIEW", camera).apply();
    }
    public boolean getPreviewCamera() {
        return this.sharedPreferences.getBoolean("PREVIEW", false);
    }
    public void setPass(View view) {
        // Stores nothing in this preferences file; it passes the view's context and
        // BVRMainActivity to EasyLock.setPassword.
        EasyLock.setPassword(view.getContext(), BVRMainActivity.class);
    }
    public void setAudio(boolean audio) {
        this.sharedPreferences.edit().putBoolean("AUDIO", audio).apply();
    }
    public boolean getAudio() {
        return this.sharedPreferences.getBoolean("AUDIO", false);
    }
    public void setVibration(boolean vibration) {
        this.sharedPreferences.edit().putBoolean("VIBRATION", vibration).apply();
    }
    public boolean getVibration() {
        return this.sharedPreferences.getBoolean("VIBRATION", false);
    }
    public void setPlayCamera(boolean play) {
        this.sharedPreferences.edit().putBoolean("PLAY", play).apply();
    }
    public boolean getPlayCamera() {
        return this.sharedPreferences.getBoolean("PLAY", false);
    }

    public void setPlayAudio(boolean playAudio) {
        this.sharedPreferences.edit().putBoolean("PLAY_AUDIO", playAudio).apply();
    }

    public boolean getPlayAudio() {
        return this.sharedPreferences.getBoolean("PLAY_AUDIO", false);
    }

    public void setIsAudioRecording(boolean isAudioRecording) {
        // The widget reads this flag on every start and stop: true sends the request to the audio
        // service, and false sends it to a video service.
        this.sharedPreferences.edit().putBoolean("IS_AUDIO_RECORDING", isAudioRecording).apply();
    }

    public boolean getIsAudioRecording() {
        return this.sharedPreferences.getBoolean("IS_AUDIO_RECORDING", false);
    }
}
