/*
 * Runs as a foreground service that records camera video, with optional microphone sound, into a
 * new .mp4 in the videos folder. startRecording configures and prepares a MediaRecorder from the
 * camcorder profile, then opens the camera. The camera callback builds a capture session on the
 * recorder's surface, and the session callback sends repeating record requests and starts the
 * recorder. These steps run on the main thread through handler, and a failure at any step ends in
 * stopRecording, which frees whatever exists and stops the service. The static helpers build the
 * notification, name output files and stop recorders, and BVRAudioService uses them too.
 */
package com.bellelia.backgroundvideorecorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.utils.CameraOrientationHelper;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Records video in the background: the camera chosen in the settings feeds a MediaRecorder surface.
 * Commands arrive as start intents whose action is "start" or "stop". BVRServiceTenPlus is the
 * API 29+ form.
 */
public class BVRService extends Service {
    /**
     * Differs from BVRAudioService's id, so each service has its own notification.
     */
    public static final int NOTIFICATION_ID = 1001;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public MediaRecorder mediaRecorder;
    public String outputPath;
    /** The recorder's input surface: the session is set up with it, and each request targets it. */
    public Surface recorderSurface;
    /** Camera callbacks arrive on the main thread, where the commands run too. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both actions arrive through startForegroundService, so the service goes foreground first.
        startInForeground(buildNotification(this, getString(R.string.video)));
        String action = intent == null ? null : intent.getAction();
        // mediaRecorder is set while a recording is being set up or is running, so a second start
        // is ignored.
        if ("start".equals(action) && mediaRecorder == null) {
            startRecording();
        } else if ("stop".equals(action)) {
            stopRecording();
        }
        return START_NOT_STICKY;
    }

    /**
     * BVRServiceTenPlus overrides this to declare camera and microphone use.
     */
    public void startInForeground(Notification notification) {
        startForeground(NOTIFICATION_ID, notification);
    }

    /** The ongoing notification of a recording service. */
    public static Notification buildNotification(Service service, String title) {
        String channelId = "bvr_recording";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every start.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(service.getString(R.string.recording))
                .setOngoing(true)
                .build();
    }

    /** A new time-stamped file name, e.g. BVR_20250101_093000.mp4. */
    public static File newOutputFile(String directory, String extension) {
        File dir = new File(directory);
        if (!dir.exists()) dir.mkdirs();
        // Uses the US locale so the digits are ASCII whatever the device language; the stamp has
        // one-second resolution.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "BVR_" + stamp + extension);
    }

    public void startRecording() {
        SharePref sharePref = new SharePref(this);
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // The setting holds the camera id: 0 is the back camera and 1 the front one.
        String cameraId = String.valueOf(sharePref.getCameraFront());
        boolean withSound = sharePref.getAudio();
        outputPath = newOutputFile(FileUtils.BVR_VIDEOS, ".mp4").getAbsolutePath();
        try {
            // The camera setting also serves as the profile's camera index, and the resolution
            // setting as its quality constant, so the encoder values match what that camera
            // supports.
            CamcorderProfile profile = CamcorderProfile.get(sharePref.getCameraFront(), sharePref.getResolution());
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs its sources set before setOutputFormat and its encoders after
            // it. Audio encoder values are applied only when an audio source was set.
            if (withSound) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoEncoder(profile.videoCodec);
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            if (withSound) {
                mediaRecorder.setAudioEncoder(profile.audioCodec);
                mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                mediaRecorder.setAudioChannels(profile.audioChannels);
            }
            // The rotation is stored as metadata in the file; the frames themselves are not
            // rotated.
            mediaRecorder.setOrientationHint(
                    CameraOrientationHelper.getMediaRecorderOrientation(this, cameraId, cameraManager));
            // prepare must come before getSurface, which onOpened calls. The camera is opened only
            // after prepare succeeds, so its callback finds a prepared recorder.
            mediaRecorder.prepare();
            cameraManager.openCamera(cameraId, cameraCallback, handler);
        } catch (Exception e) {
            Log.e("BVRService", "Recording could not start", e);
            // Frees the recorder created above and ends the service; the camera fields are still
            // null at this point.
            stopRecording();
        }
    }

    public final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            try {
                recorderSurface = mediaRecorder.getSurface();
                // The recorder's surface is the session's only output, so every frame goes to the
                // file.
                camera.createCaptureSession(Collections.singletonList(recorderSurface), sessionCallback, handler);
            } catch (Exception e) {
                Log.e("BVRService", "Capture session failed", e);
                stopRecording();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Losing the camera ends the recording; stopRecording closes the device through
            // cameraDevice.
            stopRecording();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e("BVRService", "Camera error " + error);
            stopRecording();
        }
    };

    /** Once the session is set up, the camera feeds the recorder's surface and recording starts. */
    public final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            try {
                // TEMPLATE_RECORD asks the camera for settings suited to video capture.
                CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                request.addTarget(recorderSurface);
                session.setRepeatingRequest(request.build(), null, null);
                // The recorder starts only after frames are requested. The vibration then signals
                // that recording has begun.
                mediaRecorder.start();
                vibrate();
            } catch (Exception e) {
                Log.e("BVRService", "Recording could not start", e);
                stopRecording();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            stopRecording();
        }
    };

    /** Finishes the file, frees the camera, tells the floating button and ends the service. */
    public void stopRecording() {
        if (mediaRecorder != null) {
            // Vibrates on stop only when the recorder stopped cleanly, so a failed or empty
            // recording ends without a pulse.
            if (stopAndRelease(mediaRecorder, "BVRService")) vibrate();
            mediaRecorder = null;
        }
        // Each field is closed and then nulled, so a repeated call, such as onDisconnected after a
        // stop, skips it but still broadcasts and stops the service.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BVR_STOPPED"));
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops and frees a recorder. False when stop() throws, as it does when recording never started
     * or received no data.
     */
    public static boolean stopAndRelease(MediaRecorder recorder, String tag) {
        // stop() throws a RuntimeException when no valid data was recorded; release runs either
        // way, so the recorder is always freed.
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(tag, "Recorder stop failed", e);
            stopped = false;
        }
        recorder.release();
        return stopped;
    }

    public void vibrate() {
        // The setting is read on each call, so a change applies from the next pulse.
        if (new SharePref(this).getVibration()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 200 ms pulse.
            if (vibrator != null) vibrator.vibrate(200);
        }
    }
}
