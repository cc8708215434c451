/*
 * Runs a home-screen widget with a single button that starts or stops recording. Each redraw
 * builds the button icon from whether any of the three recording services is running, as reported
 * by ActivityManager; no recording state is stored in the widget. The button fires a broadcast
 * with a custom toggle action back to this provider. On receiving it, onReceive starts or stops a
 * service and then redraws every placed widget. The service is chosen from the SharePref audio
 * flag and the API level.
 */
package com.bellelia.backgroundvideorecorder.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.services.BVRAudioService;
import com.bellelia.backgroundvideorecorder.services.BVRService;
import com.bellelia.backgroundvideorecorder.services.BVRServiceTenPlus;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

public class BVRWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each widget instance
        for (int appWidgetId : appWidgetIds) {
            updateWidgetUI(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a new RemoteViews on each call and replaces the whole view of that widget instance
     * with it.
     */
    public final void updateWidgetUI(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean isRecording = isAnyRecordingRunning(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bvr_widget_layout);

        // Update button icon based on recording state
        views.setImageViewResource(R.id.widget_button, isRecording ? R.drawable.ic_stop : R.drawable.videopreview);

        // Set click listener for the button
        Intent intent = new Intent(context, BVRWidgetProvider.class);
        intent.setAction("com.bellelia.backgroundvideorecorder.ACTION_TOGGLE_RECORD");
        // Every instance gets the same request code and action, so they all share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, and the custom toggle action
        // passes through it unchanged to the branch below.
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids of all placed instances are fetched, so every copy of the widget is redrawn
            // and not only the one that was clicked.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BVRWidgetProvider.class));
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else if ("com.bellelia.backgroundvideorecorder.ACTION_TOGGLE_RECORD".equals(intent.getAction())) {
            Log.d("BVRWidget", "Widget toggle clicked");
            // Toggle recording
            boolean isRecording = isAnyRecordingRunning(context);
            if (isRecording) {
                stopRecording(context);
                Log.d("BVRWidget", "Recording stopped via widget");
            } else {
                startRecording(context);
                Log.d("BVRWidget", "Recording started via widget");
            }
            // Update widget UI
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BVRWidgetProvider.class));
            // Start and stop calls return before the service reacts, so this redraw shows whatever
            // ActivityManager reports at this moment.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    public final void startRecording(Context context) {
        SharePref sharePref = new SharePref(context);

        // Create appropriate service intent
        Intent serviceIntent;
        // For example, with the audio flag false on API 30 this picks BVRServiceTenPlus; on API 28
        // it picks BVRService; with the flag true it picks BVRAudioService on any API level.
        if (!sharePref.getIsAudioRecording()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceIntent = new Intent(context, BVRServiceTenPlus.class);
            } else {
                serviceIntent = new Intent(context, BVRService.class);
            }
        } else {
            serviceIntent = new Intent(context, BVRAudioService.class);
        }

        // The same service class receives both requests, and only this action string tells "start"
        // apart from "stop".
        serviceIntent.setAction("start");

        // Start the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a background start needs startForegroundService, and the started
            // service must call startForeground within a few seconds.
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public final void stopRecording(Context context) {
        SharePref sharePref = new SharePref(context);

        // Create appropriate service intent
        Intent serviceIntent;
        // This stop reaches the running service only if the audio flag still holds the value it
        // had when recording started.
        if (!sharePref.getIsAudioRecording()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceIntent = new Intent(context, BVRServiceTenPlus.class);
            } else {
                serviceIntent = new Intent(context, BVRService.class);
            }
        } else {
            serviceIntent = new Intent(context, BVRAudioService.class);
        }

        serviceIntent.setAction("stop");

        // Start the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The stop request also goes through startForegroundService on O and later, so the
            // receiving service falls under the same foreground deadline.
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * The check stops at the first running service it finds.
     */
    public final boolean isAnyRecordingRunning(Context context) {
        // Check if any recording service is running
        return isMyServiceRunning(BVRService.class, context) ||
               isMyServiceRunning(BVRAudioService.class, context) ||
               isMyServiceRunning(BVRServiceTenPlus.class, context);
    }

    public final boolean isMyServiceRunning(Class serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list. From Android O, this call returns only the
        // caller's own services, and all three services belong to this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The fully qualified class name is compared, so a class with the same simple name in
            // another package does not match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
