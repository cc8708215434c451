/*
 * Robolectric tests of the app's ad and update paths, run against the real ad SDK, which returns
 * no fill here. They cover the banner failure, the bypass for a positive balance, the five-call
 * interstitial counter, deferred startup work, app-open ads and the in-app update prompt. Before
 * each test, bannerFrame sets up a MainActivity host, a hidden banner frame and a zero click
 * counter. The Wait calls let queued callbacks arrive before the assertions that depend on them.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.MainActivity;
import com.bellelia.backgroundvideorecorder.activity.SettingActivity;
import com.bellelia.backgroundvideorecorder.ads.AdsCommon;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.ads.admob.AdMobInterstitialClick;
import com.bellelia.backgroundvideorecorder.fragments.BVRSettingsFragment;
import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Activity host;
    private RelativeLayout frame;
    private LinearLayout container;

    @Before
    public void bannerFrame() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = new RelativeLayout(host);
        // The frame starts hidden so the test can see RegulerBanner make it visible.
        frame.setVisibility(View.GONE);
        container = new LinearLayout(host);
        // The counter is static and shared across tests; clearing it keeps one test's calls from
        // moving another test's fifth call.
        MyApplication.AdsClickCount = 0;
    }

    @Test
    public void bannerShowsFrameThenLoadFailsWithNoFill() {
        AdsCommon.RegulerBanner(host, frame, container);
        // Before the load answers, the frame is shown and holds one AdView.
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, container.getChildCount());
        Wait.idleFor(0);
        // The no-fill failure reaches AdMobBanner's listener, which empties the container and
        // hides the frame.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void balanceAboveZeroHidesBothFramesAndLoadsNothing() {
        // commit writes at once, so the banner call on the next lines already sees the positive
        // balance.
        MyApplication.editorInApp.putInt("user_balance", 3).commit();
        frame.setVisibility(View.VISIBLE);
        AdsCommon.RegulerBanner(host, frame, container);
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        for (int i = 0; i < 5; i++) AdsCommon.InterstitialAdsOnly(host);
        // With a positive balance the click counter never advances, so no interstitial can come
        // due.
        assertEquals(0, MyApplication.AdsClickCount);
    }

    @Test
    public void fifthTapShowsSlotOneAndReloadsItWhenClosed() {
        int[] shown = {0};
        // A hand-built ad whose show reports dismissal at once, so the close callback runs inside
        // the fifth call.
        AdMobInterstitialClick.getInstance().slots[0] = new InterstitialAd() {
            private FullScreenContentCallback callback;

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            @Override
            public void show(Activity activity) {
                shown[0]++;
                callback.onAdDismissedFullScreenContent();
            }
        };
        for (int i = 0; i < 4; i++) AdsCommon.InterstitialAdsOnly(host);
        assertEquals(0, shown[0]);
        AdsCommon.InterstitialAdsOnly(host);
        // Only the fifth call shows the ad, and the counter is back at 0 afterwards.
        assertEquals(1, shown[0]);
        assertEquals(0, MyApplication.AdsClickCount);
        Wait.idleFor(0);
        // The close path reloaded slot one. That load fails with no fill, load logs the one-based
        // slot number, and the slot stays empty.
        assertEquals("Slot 1 failed: No fill.", ShadowLog.getLogsForTag("AdMobInterstitial").get(0).msg);
        assertNull(AdMobInterstitialClick.getInstance().slots[0]);
    }

    @Test
    public void deferredStartUpInitRunsThroughStandInAndFirebase() {
        // The startup work is deferred, so the clock moves 2.6 seconds before the test polls for
        // the Firebase log line.
        Wait.idleFor(2600);
        Wait.until(() -> !ShadowLog.getLogsForTag("MyApplication").isEmpty()
                && ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(log -> log.msg.startsWith("Firebase")));
        assertNotNull(app.appOpenAdManager);
    }

    @Test
    public void appOpenWithNoAdCompletesAndStartsALoadThatFails() {
        MyApplication.AppOpenAdManager manager = app.new AppOpenAdManager();
        boolean[] completed = {false};
        // With no ad cached, the completion runs at once and a load begins.
        manager.showAdIfAvailable(host, () -> completed[0] = true);
        assertTrue(completed[0]);
        assertTrue(manager.isLoadingAd);
        Wait.idleFor(0);
        // The failed load clears the loading flag and leaves no ad.
        assertFalse(manager.isLoadingAd);
        assertNull(manager.appOpenAd);

        // The manifest's startup provider, which a device runs and Robolectric leaves out, starts
        // ProcessLifecycleOwner; then an activity brings the app to the foreground.
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.bellelia.backgroundvideorecorder.androidx-startup");
        // This manager is installed so the foreground event uses it, and the logs are cleared so
        // that only the new attempt is checked.
        app.appOpenAdManager = manager;
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("AppOpenAdManager").stream()
                .anyMatch(log -> log.msg.equals("AppOpenAd failed: No fill.")));
    }

    @Test
    public void updateCheckFailsWithoutPlayStoreAndNothingElseHappens() {
        // The static field is read when SettingActivity is built; "home" makes it show
        // BVRSettingsFragment.
        SettingActivity.fragment = "home";
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Task<AppUpdateInfo> check = settings.appUpdateManager.getAppUpdateInfo();
        Wait.until(check::isComplete);
        // Without the Play Store the check fails, and no activity is started as a result.
        assertFalse(check.isSuccessful());
        assertNull(org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity());

        // A flexible update that finished downloading: the fragment's listener offers to install it.
        BVRSettingsFragment fragment = (BVRSettingsFragment) settings.defaultFragment;
        Wait.idleFor(1000);
        // Calls the listener directly with a DOWNLOADED state; the byte counts and error code are
        // zero.
        fragment.listener.onStateUpdate(new InstallState() {
            public int installErrorCode() { return 0; }
            public int installStatus() { return InstallStatus.DOWNLOADED; }
            public long bytesDownloaded() { return 0; }
            public long totalBytesToDownload() { return 0; }
            public String packageName() { return settings.getPackageName(); }
        });
        Wait.idleFor(0);
        TextView text = settings.findViewById(com.google.android.material.R.id.snackbar_text);
        TextView action = settings.findViewById(com.google.android.material.R.id.snackbar_action);
        // The snackbar's message and its action button.
        assertEquals("An Update has just been downloaded.", text.getText().toString());
        assertEquals("INSTALL", action.getText().toString());
    }
}
