/*
 * Runs as a foreground service that records the microphone into a new file in the audio folder,
 * driven by "start" and "stop" intent actions. On start, the lossless setting picks the WAV path
 * or the AAC path; the WAV path reads PCM on its own thread and patches the header once that
 * thread's loop ends. stopRecording is the one teardown for both modes and for failed starts: it
 * ends the reader thread, frees the recorder, clears outputFile, broadcasts BVRAUDIO_STOPPED and
 * stops the service.
 */
package com.bellelia.backgroundvideorecorder.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone in the background. In lossless mode the samples go into a WAV file, 16-bit
 * mono PCM, whose header is completed on stop; otherwise MediaRecorder writes AAC into an .m4a file.
 */
public class BVRAudioService extends Service {
    public static final int NOTIFICATION_ID = 1002;
    public static final int SAMPLE_RATE = 44100;
    public static final int WAV_HEADER_SIZE = 44;
    public AudioRecord audioRecord;
    public Thread recordingThread;
    /**
     * The reading thread polls this flag while stopRecording clears it from another thread;
     * volatile makes the change visible to the loop.
     */
    public volatile boolean isRecording = false;
    public MediaRecorder mediaRecorder;
    public File outputFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = BVRService.buildNotification(this, getString(R.string.audio));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument form exists from API 29 and declares microphone use; older
            // versions take the plain call.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        String action = intent == null ? null : intent.getAction();
        // outputFile is non-null while a recording runs, so a repeated start is ignored instead of
        // opening a second recorder.
        if ("start".equals(action) && outputFile == null) {
            try {
                if (new SharePref(this).getLosslessMode()) {
                    startWav();
                } else {
                    startAac();
                }
            } catch (Exception e) {
                Log.e("BVRAudioService", "Recording could not start", e);
                // Uses the normal teardown so a half-built recorder is freed and the service still
                // ends.
                stopRecording();
            }
        } else if ("stop".equals(action)) {
            stopRecording();
        }
        return START_NOT_STICKY;
    }

    public void startWav() throws IOException {
        outputFile = BVRService.newOutputFile(FileUtils.BVR_AUDIO, ".wav");
        // The smallest buffer this format allows; each read fills at most this many bytes.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        RandomAccessFile wav = new RandomAccessFile(outputFile, "rw");
        wav.setLength(0);
        // Room for the header, which is written once the data size is known.
        wav.write(new byte[WAV_HEADER_SIZE]);
        audioRecord.startRecording();
        isRecording = true;
        recordingThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            try {
                while (isRecording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // read returns a negative code on error and 0 when nothing arrived, so only
                    // positive counts are written.
                    if (read > 0) wav.write(buffer, 0, read);
                }
                // Everything after the header is sample data; for example, one second of audio is
                // 88200 bytes, which gives a file of 88244 bytes.
                long dataSize = wav.length() - WAV_HEADER_SIZE;
                wav.seek(0);
                wav.write(wavHeader(dataSize));
                wav.close();
            } catch (IOException e) {
                Log.e("BVRAudioService", "WAV write failed", e);
            }
        }, "BVRAudioRecording");
        recordingThread.start();
    }

    /** The 44-byte RIFF header of 16-bit mono PCM at SAMPLE_RATE holding dataSize bytes. */
    public static byte[] wavHeader(long dataSize) {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // All fields are little-endian. The RIFF size counts the file after its first 8 bytes,
        // which is 36 header bytes plus the data: 88236 for 88200 data bytes.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes long, with format 1 (PCM) and 1 channel.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // The byte rate is SAMPLE_RATE times 2 bytes per mono 16-bit frame, which is 88200. Each
        // frame is 2 bytes (the block align) and each sample 16 bits.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }

    public void startAac() throws IOException {
        outputFile = BVRService.newOutputFile(FileUtils.BVR_AUDIO, ".m4a");
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(SAMPLE_RATE);
        mediaRecorder.setAudioEncodingBitRate(128000);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    /** Finishes the file, tells the floating button and ends the service. */
    public void stopRecording() {
        if (audioRecord != null) {
            // The flag is cleared before the join so the reading loop exits. The join then waits
            // until the header is written and the file is closed, and only after that is the
            // AudioRecord the thread reads from stopped and released.
            isRecording = false;
            try {
                if (recordingThread != null) recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                // stop() throws when the microphone never started.
                Log.e("BVRAudioService", "AudioRecord stop failed", e);
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (mediaRecorder != null) {
            // Stopping the recorder finishes the .m4a file; if the stop fails, stopAndRelease logs
            // it and still frees the recorder.
            BVRService.stopAndRelease(mediaRecorder, "BVRAudioService");
            mediaRecorder = null;
        }
        outputFile = null;
        // Sent whether or not anything was recorded, including after a failed start.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BVRAUDIO_STOPPED"));
        stopForeground(true);
        stopSelf();
    }
}
