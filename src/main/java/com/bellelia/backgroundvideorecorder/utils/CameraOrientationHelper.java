/*
 * Works out an angle in degrees from a camera's sensor orientation, its lens facing and the
 * current display rotation, for use as the recording orientation. getMediaRecorderOrientation
 * reads both characteristics from the camera manager and turns the display rotation into degrees
 * through the two helpers below. It then combines the angles one way for a front lens and another
 * for a rear lens. Any missing characteristic or camera access failure gives 0.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public abstract class CameraOrientationHelper {

    public static int getMediaRecorderOrientation(Context context, String cameraId, CameraManager cameraManager) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

            // Either characteristic can be absent. 0 is then returned, the same value as on an
            // access failure.
            if (sensorOrientation == null || lensFacing == null) {
                return 0; // Default fallback
            }

            int deviceRotation = getDeviceRotation(context);
            int deviceOrientation = getOrientationFromRotation(deviceRotation);
            int result;

            // For a front lens, the sensor and device angles are added and the sum is subtracted
            // from 360. Example: sensor 270 and device 0 give 270, then (360 - 270) % 360 = 90.
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                result = (sensorOrientation + deviceOrientation) % 360;
                result = (360 - result) % 360;
            } else {
                // Orientation mapping for rear camera: the sensor angle less the device's
                if (deviceOrientation == 0) {
                    result = sensorOrientation;
                } else if (deviceOrientation == 90) {
                    // Adding 270 is the same as subtracting 90 mod 360. Example: sensor 90 and
                    // device 90 give (90 + 270) % 360 = 0.
                    result = (sensorOrientation + 270) % 360;
                } else if (deviceOrientation == 180) {
                    result = (sensorOrientation + 180) % 360;
                } else {
                    // Only 270 reaches this branch, because getOrientationFromRotation returns
                    // just four angles. Example: sensor 90 gives 180.
                    result = (sensorOrientation + 90) % 360;
                }
            }

            // Debug logging
            Log.d("CameraOrientation", "Camera facing: " + (lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? "FRONT" : "BACK"));
            Log.d("CameraOrientation", "Sensor orientation: " + sensorOrientation);
            Log.d("CameraOrientation", "Device orientation: " + deviceOrientation);
            Log.d("CameraOrientation", "Final MediaRecorder orientation: " + result);

            return result;
        } catch (CameraAccessException e) {
            Log.e("CameraOrientation", "Error getting camera characteristics", e);
            return 0;
        }
    }

    /**
     * Returns the default display's Surface.ROTATION_* constant. When no window manager is
     * returned, it falls back to ROTATION_0.
     */
    public static int getDeviceRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            return display.getRotation();
        }
        return Surface.ROTATION_0;
    }
    /**
     * Unknown values map to 0, so the result is always 0, 90, 180 or 270.
     */
    public static int getOrientationFromRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
