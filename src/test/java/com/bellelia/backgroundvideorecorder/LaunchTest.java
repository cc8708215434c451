/*
 * Checks start-up routing: on a fresh install StartupActivity starts the welcome MainActivity, and
 * once markFirstLaunchDone has stored the flag, a new StartupActivity starts BVRMainActivity
 * instead.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.MainActivity;
import com.bellelia.backgroundvideorecorder.activity.StartupActivity;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunOpensWelcomeLaterRunsOpenMainScreen() {
        StartupActivity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Runs the work the first StartupActivity posted before the flag changes, so it can't act
        // on the later state.
        shadowOf(Looper.getMainLooper()).idle();

        MyApplication.markFirstLaunchDone(RuntimeEnvironment.getApplication());
        StartupActivity later = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(BVRMainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
