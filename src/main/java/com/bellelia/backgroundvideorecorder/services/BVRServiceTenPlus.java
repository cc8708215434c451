package com.bellelia.backgroundvideorecorder.services;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import androidx.annotation.RequiresApi;

/**
 * BVRService on Android 10 (API 29) and later, where a foreground service names what it uses.
 */
@RequiresApi(29)
public class BVRServiceTenPlus extends BVRService {
    @Override
    public void startInForeground(Notification notification) {
        startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
