/*
 * Drives the main screen and the screens reached from it: welcome continue, storage figures, exit
 * dialog, first-run language choice, bottom navigation and the recording-started broadcast. Before
 * each test the data partition is given fixed ShadowStatFs figures, so the storage label and
 * StorageActivity have known numbers to show. open marks the first launch done before building the
 * activity, which keeps the first-run language dialog away from every test but the language one.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.MainActivity;
import com.bellelia.backgroundvideorecorder.activity.SettingActivity;
import com.bellelia.backgroundvideorecorder.activity.StorageActivity;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.utils.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Blocks per GiB, 2^30 divided by the shadow's block size, so the figures below can be written
     * in GiB.
     */
    private static final int GIB_BLOCKS = (1 << 30) / ShadowStatFs.BLOCK_SIZE;

    @Before
    public void dataPartitionOf64GibWith20Free() {
        // Total 64 GiB with 20 free and available, so used is 44: the label reads 44/64 GB and
        // StorageActivity shows 44.00, 20.00 and 64.00 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 64 * GIB_BLOCKS, 20 * GIB_BLOCKS, 20 * GIB_BLOCKS);
    }

    private BVRMainActivity open() {
        MyApplication.markFirstLaunchDone(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BVRMainActivity.class).setup().get();
    }

    @Test
    public void continueOpensMainScreenWithTitleStorageAndGallery() {
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome.findViewById(R.id.btnContinue).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BVRMainActivity.class.getName(), next.getComponent().getClassName());
        // Continue also finishes the welcome screen, so back from the main screen does not return
        // to it.
        assertTrue(welcome.isFinishing());

        // Built from the started intent so the main screen receives exactly what the welcome
        // screen sent.
        BVRMainActivity main = Robolectric.buildActivity(BVRMainActivity.class, next).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Background Video Recorder", toolbar.getTitle().toString());
        TextView label = main.findViewById(R.id.vectorLabel);
        // The storage label is filled after setup, so it is read only once it has text.
        Wait.until(() -> label.getText().length() > 0);
        assertEquals("44/64 GB", label.getText().toString());
        assertEquals(R.id.mainGalleryFragment, main.navController.getCurrentDestination().getId());
    }

    @Test
    public void storageCardOpensStorageScreenWithDataPartitionFigures() {
        BVRMainActivity main = open();
        main.findViewById(R.id.storage).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), next.getComponent().getClassName());

        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, next).setup().get();
        assertEquals("44.00 GB", storage.tvUsed.getText().toString());
        assertEquals("44.00 GB", storage.tvUsedStorage.getText().toString());
        assertEquals("20.00 GB", storage.tvRemain.getText().toString());
        assertEquals("of 64.00 GB Used", storage.tvTotalStorage.getText().toString());
        // Lets the delayed progress updates run before the bar is read.
        Wait.idleFor(1500);
        // 44 of 64 is 68.75 percent, which the bar shows as 69.
        assertEquals(69, storage.progressBar.getProgress());
        storage.findViewById(R.id.btnBackHome).performClick();
        assertTrue(storage.isFinishing());
    }

    @Test
    public void backShowsExitDialogAndNoKeepsTheScreen() {
        BVRMainActivity main = open();
        // Back opens the exit dialog instead of closing; No hides it and keeps the activity, and
        // Yes finishes it.
        main.onBackPressed();
        assertTrue(main.exitDialog.isShowing());
        main.exitDialog.findViewById(R.id.no).performClick();
        assertFalse(main.exitDialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        main.exitDialog.findViewById(R.id.yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void languagePickedOnFirstRunIsSavedAndScreenRecreatedInIt() {
        // No first-launch flag here, so the language dialog shows on the first run.
        ActivityController<BVRMainActivity> controller = Robolectric.buildActivity(BVRMainActivity.class).setup();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.languageListView);
        // Item 1 of the list saves the language code hi and clears the first-launch flag.
        shadowOf(list).performItemClick(1);
        Wait.idleFor(0);
        assertEquals("hi", LocaleHelper.getLanguage(RuntimeEnvironment.getApplication()));
        assertFalse(MyApplication.isFirstLaunch(RuntimeEnvironment.getApplication()));

        // The title read through the controller is already in Hindi, so the screen was rebuilt in
        // the chosen language.
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        assertEquals("बैकग्राउंड वीडियो रिकॉर्डर", toolbar.getTitle().toString());
    }

    @Test
    public void bottomNavigationSettingsOpensSettingActivity() {
        BVRMainActivity main = open();
        main.navigationBarView.setSelectedItemId(R.id.settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recordingStartBroadcastClosesMainScreen() {
        BVRMainActivity main = open();
        // LocalBroadcastManager delivers on the main looper, so the idle is needed before checking
        // that the screen finished.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REC_STARTED"));
        Wait.idleFor(0);
        assertTrue(main.isFinishing());
    }
}
