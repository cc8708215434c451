/*
 * Settings screen that shows BVRSettingsFragment in a container, a banner ad and a button back to
 * home, and that asks Google Play for an app update when it is created.
 * MyApplication.checkInAppUpdate picks the kind of update. A value of 0 gives a flexible download,
 * and once that is downloaded a snackbar appears whose action installs it. Any other value starts
 * an immediate update. The static fragment string records whether settings was opened through
 * onClick, and it is reset to "home" on destroy or when the exit dialog's yes is pressed. Opening
 * settings is refused while the recording service for the device's Android version is running.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.ads.AdsCommon;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.fragments.BVRSettingsFragment;
import com.bellelia.backgroundvideorecorder.services.BVRService;
import com.bellelia.backgroundvideorecorder.services.BVRServiceTenPlus;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.LocaleHelper;

import java.io.File;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    public Fragment defaultFragment;
    public AppCompatImageView home;

    public static String fragment = "home";
    public Dialog exitDialog;
    public TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Runs before the views are set up; the update result arrives later through a Play task
        // listener, so the activity keeps drawing in the meantime.
        checkInAppUpdate();

        // Ads
        RelativeLayout Admob_Banner_Frame = findViewById(R.id.Admob_Banner_Frame);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        AdsCommon.RegulerBanner(this, Admob_Banner_Frame, adContainer);

        // Toolbar texts
        textView = findViewById(R.id.textView);
        textView.setText(getString(R.string.settings));

        createDirectories();

        // Create default settings fragment
        defaultFragment = new BVRSettingsFragment();

        // Back to home
        home = findViewById(R.id.goToHome);
        // This button only finishes the activity, unlike onBackPressed, which also starts
        // BVRMainActivity.
        home.setOnClickListener(v -> finish());

        // Needs home to be assigned just above; called any earlier, it would dereference a null
        // view.
        changeUI();

        // Display Settings fragment on first entry
        setDefaultFragment(defaultFragment);

        // Exit dialog
        setExitDialog();
    }

    // Apply language
    @Override
    public void attachBaseContext(Context newBase) {
        String lang = LocaleHelper.getLanguage(newBase);
        // Wraps the base context in the saved language before the activity reads any resources, so
        // getString in onCreate already returns translated text.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    public final void createDirectories() {
        File fileVideos = new File(FileUtils.BVR_VIDEOS);
        if (!fileVideos.exists()) fileVideos.mkdirs();
    }

    // Display main fragment on open
    public final void setDefaultFragment(Fragment replace) {
        replaceFragment(replace);
    }

    // Exit dialog
    public final void setExitDialog() {
        exitDialog = new Dialog(this, R.style.AppTheme);
        // Not cancelable: back presses and taps outside do nothing, so only the yes or no buttons
        // close it.
        exitDialog.setCancelable(false);
        exitDialog.setContentView(R.layout.exit_layout_bvr);

        exitDialog.findViewById(R.id.yes).setOnClickListener(v -> {
            fragment = "home";
            exitDialog.dismiss();
            // finishAffinity closes every activity below this one in the task as well. The
            // fragment flag is reset just before this, so the next visit starts from "home".
            ActivityCompat.finishAffinity(this);
            finish();
        });

        exitDialog.findViewById(R.id.no).setOnClickListener(v -> exitDialog.dismiss());
    }

    // Replace fragment
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_fragment, fragment);
        // commit() runs asynchronously, so the new fragment is attached when the main thread next
        // runs pending transactions. The container id must exist in activity_setting.
        fragmentTransaction.commit();
    }

    // Check if service is running
    public final boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service the system reports. The match is on the
        // fully qualified class name: the first equal name returns true, and an empty list returns
        // false.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Reset the home button background
    public final void changeUI() {
        home.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_transparent));
    }

    @Override
    public void onClick(View v) {
        // Only the settings button reacts, and only while the flag does not already say settings
        // is shown.
        if (v.getId() == R.id.settings && !fragment.equals("settings")) {
            settings();
        }
    }

    // Settings button
    public void settings() {
        // The interstitial request and the flag change happen before the recording check, so both
        // take effect even when the change is then refused.
        AdsCommon.InterstitialAdsOnly(this);
        fragment = "settings";

        boolean isRecording;
        // Android 10 (Q) and later check BVRServiceTenPlus and earlier versions check BVRService,
        // so only the class that matches the running version is looked up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isRecording = isMyServiceRunning(BVRServiceTenPlus.class);
        } else {
            isRecording = isMyServiceRunning(BVRService.class);
        }

        if (isRecording) {
            Toast.makeText(this, "No settings change during recording", Toast.LENGTH_SHORT).show();
            return;
        }

        changeUI();
        replaceFragment(new BVRSettingsFragment());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Leaving settings starts BVRMainActivity; finish and the default back handling then close
        // this screen.
        Intent intent = new Intent(this, BVRMainActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragment = "home";
        // appUpdateManager is created in onCreate through checkInAppUpdate. Unregistering keeps
        // the install listener from showing a snackbar on a destroyed activity.
        appUpdateManager.unregisterListener(listener);
    }

    // In-app update code
    public AppUpdateManager appUpdateManager;
    /**
     * Reacts only to the DOWNLOADED status; other install states are ignored.
     */
    public InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    };

    public final void checkInAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // 0 selects the flexible flow. The listener is registered in this branch whether or
            // not an update was offered, and it is never registered in the immediate branch.
            if (MyApplication.checkInAppUpdate == 0) {

                if (appUpdateInfo.updateAvailability() ==
                        UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                    try {
                        // Request code 100 tags the result delivered back to the activity. A
                        // failure to send the update intent is only printed.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                SettingActivity.this,
                                100
                        );
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

                appUpdateManager.registerListener(listener);

            } else {
                if (appUpdateInfo.updateAvailability() ==
                        UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                SettingActivity.this,
                                100
                        );
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                "An Update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);

        // completeUpdate installs the downloaded update and restarts the app. LENGTH_INDEFINITE
        // keeps the snackbar on screen until the user acts or it is dismissed.
        snackbar.setAction("INSTALL", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_blue_bright));
        snackbar.show();
    }
}
