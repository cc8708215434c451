/*
 * Runs the video and audio recording services under Robolectric with shadow cameras, camcorder
 * profiles, media recorders and audio sources. A service is created and given a "start" command
 * with command, and the same controller later gets a "stop" intent through startCommand. Settings
 * are written with SharePref before the service starts, since the service reads them when
 * starting. listen registers a LocalBroadcastManager receiver that collects actions, so a test can
 * check that exactly one stop broadcast arrived.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellelia.backgroundvideorecorder.services.BVRAudioService;
import com.bellelia.backgroundvideorecorder.services.BVRServiceTenPlus;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> listen(String action) {
        // The returned list fills as broadcasts arrive; the receiver stays registered, so it must
        // be set up before the broadcast it should catch.
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return received;
    }

    private <T extends android.app.Service> ServiceController<T> command(Class<T> type, String action) {
        // Creates the service and delivers the start intent with start id 1; the stop commands
        // later use start id 2 on the same controller.
        return Robolectric.buildService(type, new Intent(app, type).setAction(action)).create().startCommand(0, 1);
    }

    @Test
    public void videoStartRecordsWithSettingsAndStopEndsWithBroadcast() {
        SharePref settings = new SharePref(app);
        // Camera id 1 at 480p quality matches the profile added below for camera 1, so the service
        // finds 720x480 at 2000000 bit/s with 48000 Hz audio.
        settings.setCameraFront(1);
        settings.setResolution(CamcorderProfile.QUALITY_480P);
        settings.setAudio(true);
        settings.setVibration(true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Registered as camera "1" facing front, matching the saved camera setting.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
        // Listening starts before the service so the stop broadcast can't be missed.
        List<String> stopped = listen("BVR_STOPPED");

        ServiceController<BVRServiceTenPlus> controller = command(BVRServiceTenPlus.class, "start");
        BVRServiceTenPlus service = controller.get();
        // Lets the camera open and session callbacks run so the recorder has started before its
        // state is read.
        Wait.idleFor(0);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(48000, recorder.getAudioSamplingRate());
        File output = new File(recorder.getOutputPath());
        // Video goes into the videos folder as an .mp4 file.
        assertEquals(new File(FileUtils.BVR_VIDEOS), output.getParentFile());
        assertTrue(output.getName().endsWith(".mp4"));
        // The service runs in the foreground with a notification, and vibration is on because the
        // setting asked for it.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // The stop command releases the recorder, clears cameraDevice, sends one BVR_STOPPED and
        // stops the service itself.
        controller.withIntent(new Intent(app, BVRServiceTenPlus.class).setAction("stop")).startCommand(0, 2);
        Wait.idleFor(0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(service.cameraDevice);
        assertEquals(Arrays.asList("BVR_STOPPED"), stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void videoWithoutSoundOrCameraStopsWithBroadcast() {
        // With sound off and no camera registered, starting records nothing: the recorder stays
        // null, one BVR_STOPPED is sent and the service stops itself.
        new SharePref(app).setAudio(false);
        List<String> stopped = listen("BVR_STOPPED");
        BVRServiceTenPlus service = command(BVRServiceTenPlus.class, "start").get();
        Wait.idleFor(0);
        assertEquals(Arrays.asList("BVR_STOPPED"), stopped);
        assertNull(service.mediaRecorder);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void losslessAudioLeavesWavHoldingTheSamples() throws Exception {
        byte[] samples = new byte[10000];
        // Each byte is i times 7 truncated to a byte, so a lost, doubled or reordered chunk
        // changes the file's data.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // At most 3000 bytes per read, then 0 once all are given: 10000 bytes arrive as
                // 3000, 3000, 3000 and 1000.
                int count = Math.min(Math.min(size, 3000), samples.length - given[0]);
                System.arraycopy(samples, given[0], data, offset, count);
                given[0] += count;
                // Yields on empty reads so the reading loop doesn't spin while waiting for stop.
                if (count == 0) Thread.yield();
                return count;
            }
        });
        List<String> stopped = listen("BVRAUDIO_STOPPED");
        ServiceController<BVRAudioService> controller = command(BVRAudioService.class, "start");
        // The WAV output is in the audio folder.
        File wav = controller.get().outputFile;
        assertEquals(new File(FileUtils.BVR_AUDIO), wav.getParentFile());
        while (given[0] < samples.length) Thread.sleep(5);

        controller.withIntent(new Intent(app, BVRAudioService.class).setAction("stop")).startCommand(0, 2);
        Wait.idleFor(0);
        byte[] file = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4));
        // The RIFF size is 36 plus the data length, 10036 for 10000 bytes.
        assertEquals(36 + samples.length, header.getInt(4));
        assertEquals("WAVE", new String(file, 8, 4));
        // Format code 1 is PCM, at 44100 Hz and 16 bits per sample.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4));
        assertEquals(samples.length, header.getInt(40));
        // The samples follow the 44-byte header unchanged and end the file.
        assertArrayEquals(samples, Arrays.copyOfRange(file, 44, file.length));
        assertEquals(Arrays.asList("BVRAUDIO_STOPPED"), stopped);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void compressedAudioRecordsAacThroughMediaRecorder() {
        // With lossless mode off the service records through MediaRecorder as AAC in MPEG-4 to an
        // .m4a file in the audio folder.
        new SharePref(app).setLosslessMode(false);
        ServiceController<BVRAudioService> controller = command(BVRAudioService.class, "start");
        ShadowMediaRecorder recorder = shadowOf(controller.get().mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertTrue(recorder.getOutputPath().startsWith(FileUtils.BVR_AUDIO) && recorder.getOutputPath().endsWith(".m4a"));

        // Registered after start but before stop, so only the stop broadcast is counted.
        List<String> stopped = listen("BVRAUDIO_STOPPED");
        controller.withIntent(new Intent(app, BVRAudioService.class).setAction("stop")).startCommand(0, 2);
        Wait.idleFor(0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(Arrays.asList("BVRAUDIO_STOPPED"), stopped);
    }
}
