/*
 * Robolectric tests of the controls that start and stop recording: the home-screen widget, the
 * floating overlay button, the main screen's audio choice and the settings button. The running
 * services are set through the ActivityManager shadow, and each started service is read back as an
 * Intent. The tests therefore check the intent's target class and action, and no real recording
 * takes place. The overlay's windows are found through the window manager shadow, and touches are
 * sent as raw motion events.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.SettingActivity;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.services.BVRAudioService;
import com.bellelia.backgroundvideorecorder.services.BVRServiceTenPlus;
import com.bellelia.backgroundvideorecorder.services.FloatingPlayButtonService;
import com.bellelia.backgroundvideorecorder.utils.AppState;
import com.bellelia.backgroundvideorecorder.utils.SharePref;
import com.bellelia.backgroundvideorecorder.widget.BVRWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetRecordingType() {
        // AppState.recordingType is static and outlives a test, so it is reset before each one.
        AppState.recordingType = "none";
    }

    private void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        // Replaces the running-service list with this single entry, so code that asks whether a
        // recording service runs sees only it. Object.class gives an entry that matches no
        // service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private Intent nextService() {
        // Pops the oldest started-service intent not yet read, or null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void widgetButtonStartsFlaggedServiceAndStopsItWhileRunning() {
        new SharePref(app).setIsAudioRecording(true);
        Intent toggle = new Intent(app, BVRWidgetProvider.class)
                .setAction("com.bellelia.backgroundvideorecorder.ACTION_TOGGLE_RECORD");
        // With the audio flag set and nothing running, the toggle starts the audio service.
        new BVRWidgetProvider().onReceive(app, toggle);
        Intent start = nextService();
        assertEquals(BVRAudioService.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getAction());

        running(BVRAudioService.class);
        new BVRWidgetProvider().onReceive(app, toggle);
        // Once the audio service is reported as running, the same toggle sends "stop".
        assertEquals("stop", nextService().getAction());

        new SharePref(app).setIsAudioRecording(false);
        running(Object.class);
        new BVRWidgetProvider().onReceive(app, toggle);
        // With the audio flag off, the toggle targets the video service, which at this test's SDK
        // level is the API 29+ class.
        assertEquals(BVRServiceTenPlus.class.getName(), nextService().getComponent().getClassName());
    }

    /** Starts the overlay; gives its button's view and then the close zone. */
    private View[] overlay() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(FloatingPlayButtonService.class).create();
        Wait.idleFor(0);
        List<View> views = views();
        // The service adds its two windows last: the floating button first, then the close zone.
        int at = views.size() - 2;
        return new View[]{views.get(at), views.get(at + 1)};
    }

    private List<View> views() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingButtonTapStartsChosenTypeAndSecondTapStopsIt() {
        AppState.recordingType = "video";
        View button = overlay()[0].findViewById(R.id.floatingButton);
        // A down and an up at the same point, with no move in between, count as a tap.
        touch(button, MotionEvent.ACTION_DOWN, 100, 500);
        touch(button, MotionEvent.ACTION_UP, 100, 500);
        Intent start = nextService();
        assertEquals(BVRServiceTenPlus.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getAction());
        // The icon becomes the stop drawable while recording.
        assertEquals(R.drawable.ic_stop, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());

        touch(button, MotionEvent.ACTION_DOWN, 100, 500);
        touch(button, MotionEvent.ACTION_UP, 100, 500);
        assertEquals("stop", nextService().getAction());
        // The icon returns to the video preview drawable once recording stops.
        assertEquals(R.drawable.videopreview, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void floatingButtonDragSnapsToNearerEdgeAndDropOnCloseZoneRemovesIt() {
        View[] views = overlay();
        View floating = views[0];
        View button = floating.findViewById(R.id.floatingButton);
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        touch(button, MotionEvent.ACTION_DOWN, 100, 500);
        touch(button, MotionEvent.ACTION_MOVE, 300, 500);
        // The 200-pixel move makes this a drag, so the release starts no service.
        touch(button, MotionEvent.ACTION_UP, 300, 500);
        // After 300 ms the snap has finished and the window sits flush with the right edge, its x
        // equal to the screen width minus its own width.
        Wait.idleFor(300);
        assertTrue(floating.getWidth() > 0);
        assertEquals(screenWidth - floating.getWidth(), ((WindowManager.LayoutParams) floating.getLayoutParams()).x);
        assertNull(nextService());

        View trashIcon = ((ViewGroup) views[1]).getChildAt(0);
        int[] at = new int[2];
        touch(button, MotionEvent.ACTION_DOWN, 100, 500);
        // 20 ms after the press, the close zone is laid out, so its icon has a size and a position
        // on screen.
        Wait.idleFor(20);
        trashIcon.getLocationOnScreen(at);
        assertTrue(trashIcon.getWidth() > 0 && at[1] > 0);
        // The centre of the icon in screen coordinates.
        float x = at[0] + trashIcon.getWidth() / 2f, y = at[1] + trashIcon.getHeight() / 2f;
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        // Dropping the button on the close zone removes its window, and the service stops itself.
        assertFalse(views().contains(floating));
        assertTrue(shadowOf(FloatingPlayButtonService.getInstance()).isStoppedBySelf());
    }

    @Test
    public void mainScreenAudioControlMakesFloatingButtonStartAudio() {
        MyApplication.markFirstLaunchDone(app);
        BVRMainActivity main = Robolectric.buildActivity(BVRMainActivity.class).setup().get();
        main.findViewById(R.id.btnAudio).performClick();
        // Tapping audio asks for the camera permission, saves the audio choice both in SharePref
        // and in the "prefs" file, and starts the overlay service.
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
        assertTrue(new SharePref(app).getIsAudioRecording());
        assertEquals("audio", app.getSharedPreferences("prefs", 0).getString("recordingType", null));
        assertEquals(FloatingPlayButtonService.class.getName(), nextService().getComponent().getClassName());

        // The in-memory type is cleared, yet the tap still starts audio, so the overlay falls back
        // on the stored choice.
        AppState.recordingType = "none";
        View button = overlay()[0].findViewById(R.id.floatingButton);
        touch(button, MotionEvent.ACTION_DOWN, 100, 500);
        touch(button, MotionEvent.ACTION_UP, 100, 500);
        assertEquals(BVRAudioService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void settingsControlRefusesWhileRecording() {
        SettingActivity.fragment = "home";
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        running(BVRServiceTenPlus.class);
        // While the video service is reported as running, the settings button is refused with a
        // toast.
        settings.findViewById(R.id.settings).performClick();
        assertEquals("No settings change during recording", ShadowToast.getTextOfLatestToast());
    }
}
