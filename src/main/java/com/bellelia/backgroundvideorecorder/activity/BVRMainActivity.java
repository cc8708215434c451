/*
 * Runs the app's main screen: it applies the saved language before creation, binds the bottom bar
 * to the navigation host, and lets the user start the floating record button in video or audio
 * mode. Slow work is staged after the first frame: initializeLater runs EasyLock.checkPassword,
 * fills the storage label and handles the first-launch language dialog, while ad SDK warm-up goes
 * to a single background executor through safeSubmit, fed by delayed mainHandler posts that
 * onDestroy cancels. While resumed it closes its task on a REC_STARTED local broadcast, and after
 * resume it checks Play for an in-app update.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationBarView;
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
import com.bellelia.backgroundvideorecorder.services.FloatingPlayButtonService;
import com.bellelia.backgroundvideorecorder.utils.AppState;
import com.bellelia.backgroundvideorecorder.utils.Common;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.LocaleHelper;
import com.bellelia.backgroundvideorecorder.utils.PrefsHelper;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import p32929.easypasscodelock.Utils.EasyLock;
import p32929.easypasscodelock.Utils.LockscreenHandler;

public class BVRMainActivity extends LockscreenHandler {
    public AppUpdateManager appUpdateManager;
    public Dialog exitDialog;
    public NavController navController;
    public NavigationBarView navigationBarView;
    /**
     * Static, so it outlives any single instance; both the exit dialog's yes button and onDestroy
     * reset it to "home".
     */
    public static String fragment = "home";
    public Toolbar toolbar;
    /**
     * Single-threaded, so submitted warm-up tasks run one at a time in submission order; onDestroy
     * shuts it down and sets it to null, and onResume or safeSubmit build a new one when needed.
     */
    public ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the delayed work that onCreate and onResume hand to bgExecutor, so onDestroy can drop
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the stored language before the base class attaches it,
        // so every resource read from onCreate onward, including the toolbar title, uses that
        // language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }
    /**
     * Parallel to languageCodes: the row tapped in the language dialog is used as an index into
     * languageCodes, so both arrays must keep the same length and order, e.g. row 2 "Français"
     * maps to "fr".
     */
    public String[] languageList = {"English", "हिन्दी", "Français", "Português"};
    public String[] languageCodes = {"en", "hi", "fr", "pt"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("BVRMainActivity", "called");
        // The layout must be set before setupUI and setExitDialog, which look their views up by
        // id.
        setContentView(R.layout.activity_main_bvr);
        setupUI();
        setExitDialog();

        // ---------- Startup ordering: minimize work on first frames ----------
        new Handler(Looper.getMainLooper()).post(this::initializeLater);


        // ---------- Lazy UI and SDK warm-up (post first frame) ----------
// Lazy warmup (extra safe)
        getWindow().getDecorView().post(() -> {
            // Runs once the decor view is attached, after onCreate has returned; any failure while
            // scheduling is only logged.
            try {
                // Typeface lightweight prewarm (no error)
                safeSubmit(() -> {
                    try {
                        // Typeface creation is limited to API 26 and up, and errors are swallowed
                        // because nothing reads the result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Typeface.create("sans-serif-medium", Typeface.NORMAL);
                            Typeface.create("sans-serif", Typeface.NORMAL);
                        }
                    } catch (Throwable ignored) {}
                });

                // --- AdMob pre-warm (delayed heavy load) ---
                mainHandler.postDelayed(() -> {
                    // Reached through mainHandler, so an onDestroy within the first second removes
                    // this post before it reaches the executor.
                    safeSubmit(() -> {
                        try {
                            com.google.android.gms.ads.MobileAds.initialize(
                                    getApplicationContext(),
                                    status -> Log.d("MAIN_ACTIVITY", "Pre-warm complete")
                            );
                        } catch (Throwable e) {
                            Log.w("MAIN_ACTIVITY", "Pre-warm failed", e);
                        }
                    });
                }, 1000); // 1 seconds later
            } catch (Throwable e) {
                Log.w("MAIN_ACTIVITY", "Lazy UI setup failed", e);
            }

        });

    }
    public final void initializeLater() {
        // The new thread only posts back to the UI thread, so the lock check, storage label and
        // the delayed steps below all run on the main thread.
        new Thread(() -> runOnUiThread(() -> {
            EasyLock.checkPassword(this);
            setStorage();

            // After 500 ms the language dialog appears only on the first launch, and the
            // first-launch flag is cleared as soon as the dialog is shown rather than when a
            // language is picked; the video folder check runs on every start.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (MyApplication.isFirstLaunch(this)) {
                    showLanguageDialog();
                    MyApplication.markFirstLaunchDone(this);
                }
                createDirectories();
            }, 500);
        })).start();
    }
    /**
     * Binds the bottom bar to the NavController so its taps switch destinations inside
     * containerFragment, schedules the banner, and wires the storage card and the two record
     * buttons.
     */
    public final void setupUI() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.background_video_recorder));
        navigationBarView = findViewById(R.id.bottomNavigationBar);
        
        // ---------- UI init ----------
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        // A missing containerFragment makes the cast yield null and this call throw, which is why
        // the content view must already be set.
        navController = navHostFragment.getNavController();
        NavigationUI.setupWithNavController(navigationBarView, navController);

        // The banner is requested 3000 ms after setup, keeping ad loading off the first frames.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            RelativeLayout admob_banner = findViewById(R.id.Admob_Banner_Frame);
            LinearLayout ll_banner = findViewById(R.id.banner_container);
            AdsCommon.RegulerBanner(this, admob_banner, ll_banner);
        }, 3000);
        CardView storage = findViewById(R.id.storage);

        storage.setOnClickListener(v -> {
            startActivity(new Intent(BVRMainActivity.this, StorageActivity.class));
        });
        // Both buttons share startFloatingButton; only the type string differs.
        findViewById(R.id.btnVideo).setOnClickListener(v -> startFloatingButton("video"));
        findViewById(R.id.btnAudio).setOnClickListener(v -> startFloatingButton("audio"));
    }

    /**
     * Asks for the camera and microphone when they are missing, saves the chosen recording type
     * where the floating button and the widget read it, and shows the floating button.
     */
    public final void startFloatingButton(String type) {
        if (!Common.isCameraPermission(this) || !Common.isRecordAudioPermission(this)) {
            // Request code 1; the method carries on to start the service in the same call, without
            // waiting for the permission result.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
        // The type is written to three places: the in-memory AppState, the "prefs" file under key
        // "recordingType", and SharePref's audio flag, which is true only for "audio".
        AppState.recordingType = type;
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("recordingType", type).apply();
        new SharePref(this).setIsAudioRecording("audio".equals(type));
        startService(new Intent(this, FloatingPlayButtonService.class));
    }

    /**
     * Shows used over total space of the data partition, with used = total - available, each
     * converted to GiB and truncated by the int cast; e.g. 64 GiB total and 20.5 GiB free gives
     * 43.5 used, shown as "43/64 GB".
     */
    public void setStorage() {
        TextView vectorLabel = findViewById(R.id.vectorLabel);
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long totalBytes = stat.getTotalBytes();
        long availableBytes = stat.getAvailableBytes();

        long usedBytes = totalBytes - availableBytes;

        float totalGB = bytesToGB(totalBytes);
        float usedGB = bytesToGB(usedBytes);

        String usedOfTotal = String.format("%d/%d GB", (int) usedGB, (int) totalGB);
        vectorLabel.setText(usedOfTotal);
    }
    private float bytesToGB(long bytes) {
        // Divides by 1024^3 = 1073741824, so 2147483648 bytes gives 2.0.
        return bytes / (1024f * 1024f * 1024f); // 1024^3
    }
    public final void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        LayoutInflater inflater = getLayoutInflater();
        // Counts each opening of the dialog, whether or not a language is then picked.
        PrefsHelper.incrementCounter(this);
        View dialogView = inflater.inflate(R.layout.dialog_language, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        // The transparent window background lets the custom layout's own shape show; the window
        // exists here because create() has already been called.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();


        ListView listView = dialogView.findViewById(R.id.languageListView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languageList);
        listView.setAdapter(adapter);

        // Tapping a row stores the mapped code through LocaleHelper, marks a language as chosen,
        // and recreates the activity so attachBaseContext applies the new language to the rebuilt
        // screen.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String selectedCode = languageCodes[position];
            LocaleHelper.setLocale(this, selectedCode);
            LocaleHelper.setLanguageSelected(this, true);

            recreate(); // Restart activity to apply changes
            dialog.dismiss();
        });
    }
    private void createDirectories() {
        File videoDir = new File(FileUtils.BVR_VIDEOS);
        // Checked first so an existing folder is left alone; mkdirs also creates any missing
        // parent folders.
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
    }
    private void setExitDialog() {
        // Built once per activity and kept in exitDialog; it is not cancelable, so Back and
        // outside taps leave it open and only its two buttons close it.
        exitDialog = new Dialog(this);
        exitDialog.setCancelable(false);
        exitDialog.setContentView(R.layout.exit_layout_bvr);
        exitDialog.findViewById(R.id.yes).setOnClickListener(v -> {
            fragment = "home";
            exitDialog.dismiss();
            // Finishes this activity and every activity below it in the same task, not just this
            // screen.
            ActivityCompat.finishAffinity(BVRMainActivity.this);
            finish();
        });
        exitDialog.findViewById(R.id.no).setOnClickListener(v -> {
            exitDialog.dismiss();
        });


    }

    @Override
    public void onResume() {
        try {
            // The whole body sits in a try that logs a ClassCastException instead of letting it
            // escape, including one thrown by the base class's onResume.
            super.onResume();
            Log.d("LocalBroadcast", " Registering receiver for REC_STARTED");
            // Registered here and unregistered in onPause, so REC_STARTED is acted on only while
            // this screen is in the foreground.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastRECStarted, new IntentFilter("REC_STARTED"));

            // onDestroy shuts the executor down and nulls it, so a new one is made here before any
            // work is submitted.
            if (bgExecutor == null || bgExecutor.isShutdown() || bgExecutor.isTerminated()) {
                Log.d("MAIN_ACTIVITY", "Reinitializing bgExecutor...");
                bgExecutor = Executors.newSingleThreadExecutor();
            }

            // Delay AdMob init slightly (~2.2s)
            mainHandler.postDelayed(() -> safeSubmit(() -> {
                // Runs on bgExecutor 2200 ms after resume; each resume schedules its own run, so
                // these calls can happen more than once per instance.
                try {
                    // SDK init in background
                    com.google.android.gms.ads.MobileAds.initialize(
                            BVRMainActivity.this,
                            initializationStatus -> Log.d("MAIN_ACTIVITY", "AdMob SDK warmed up in background")
                    );
                    Log.d("MAIN_ACTIVITY", "AdMob init complete (background)");
                } catch (Throwable e) {
                    Log.w("MAIN_ACTIVITY", "AdMob init failed", e);
                }

                // UI-related calls must happen on main thread
                runOnUiThread(() -> {
                    try {
                        // OneTimeCall and the update check work with the activity, so they are
                        // posted back to the UI thread; a failure in either is logged.
                        AdsCommon.OneTimeCall(BVRMainActivity.this);
                        Log.d("MAIN_ACTIVITY", "AdMob init complete (UI thread)");
                        checkInAppUpdate();
                        Log.d("MAIN_ACTIVITY", "In-App update check scheduled");
                    } catch (Throwable e) {
                        Log.w("MAIN_ACTIVITY", "checkInAppUpdate failed", e);
                    }
                });
            }), 2200); // ~2.2 sec delay before starting everything

        } catch (ClassCastException e) {
            Log.w("MAIN_ACTIVITY", "LockscreenHandler crash prevented", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("LocalBroadcast", " Unregistering receiver");
        // Matches the registration made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastRECStarted);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back never closes the activity directly: it opens the exit
        // dialog, and does nothing while that dialog is already up.
        Log.d("MAIN_ACTIVITY", "onBackPressed()");
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        exitDialog.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MAIN_ACTIVITY", "onDestroy()");
        fragment = "home";
        // Drops the pending delayed posts so they cannot submit ad warm-up work after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // appUpdateManager is set only once checkInAppUpdate has run, and listener is registered
        // only on its flexible path.
        if (appUpdateManager != null) appUpdateManager.unregisterListener(listener);
        if (bgExecutor != null && !bgExecutor.isShutdown()) {
            // shutdownNow interrupts a running task and discards queued ones; the null tells
            // onResume and safeSubmit to build a fresh executor.
            bgExecutor.shutdownNow();
            bgExecutor = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastRECStarted);
    }

    /**
     * synchronized so concurrent callers agree on one executor instead of each replacing it. A
     * missing, shut down or terminated executor is replaced before submit; if submit is still
     * rejected, the executor is replaced again and the task retried once, then dropped with an
     * error log. Exceptions thrown by the task itself stay inside the returned Future, which is
     * not kept.
     */
    public final synchronized void safeSubmit(Runnable task) {
        try {
            if (bgExecutor == null || bgExecutor.isShutdown() || bgExecutor.isTerminated()) {
                Log.d("MAIN_ACTIVITY", "safeSubmit: reinitializing bgExecutor...");
                bgExecutor = Executors.newSingleThreadExecutor();
            }
            bgExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            Log.w("MAIN_ACTIVITY", "safeSubmit: executor rejected task — recreating and retrying", e);
            bgExecutor = Executors.newSingleThreadExecutor();
            // retry once
            try {
                bgExecutor.submit(task);
            } catch (RejectedExecutionException ex) {
                Log.e("MAIN_ACTIVITY", "safeSubmit: retry failed - task dropped", ex);
            }
        } catch (Throwable t) {
            Log.w("MAIN_ACTIVITY", "safeSubmit: unexpected error submitting task", t);
        }
    }

    /**
     * When REC_STARTED arrives, finishes this activity and the ones beneath it in the task; any
     * other action is ignored.
     */
    public BroadcastReceiver broadcastRECStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "calling");
            String action = intent.getAction();
            if ("REC_STARTED".equals(action)) {
                ActivityCompat.finishAffinity(BVRMainActivity.this);
                BVRMainActivity.this.finish();
            }

        }

    };

    /**
     * Creates a new update manager on each call and asks Play for update info. When
     * MyApplication.checkInAppUpdate is 0 it starts a flexible update and registers listener; any
     * other value starts an immediate update. Each flow starts only when an update is available
     * and that type is allowed, and both use request code 100.
     */
    private void checkInAppUpdate() {
        Log.d("function ", "checkInAppUpdate()");

        appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        Log.d("TAG", "checkInAppUpdate Value:" + MyApplication.checkInAppUpdate);
                        Log.d("TAG", "checkInAppUpdate appUpdateInfo:" + appUpdateInfo.availableVersionCode());

                        // listener is registered on this path even when no flexible update was
                        // started.
                        if (MyApplication.checkInAppUpdate == 0) {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, BVRMainActivity.this, 100);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The listener shows the install prompt once the download finishes.
                            appUpdateManager.registerListener(listener);

                        } else {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, BVRMainActivity.this, 100);

                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("TAG", e.getMessage());
                    }
                });
    }

    /**
     * Called for each install state change; only the DOWNLOADED state shows the install prompt.
     */
    public InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    };

    private void popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps it on screen until acted on; its INSTALL action calls
        // completeUpdate to install the downloaded update.
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(android.R.id.content),
                        "The latest update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("INSTALL", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_blue_bright));
        snackbar.show();
    }

    @Override
    public void recreate() {
        super.recreate();
        Log.d("MAIN_ACTIVITY", "recreate()");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("MAIN_ACTIVITY", "onRestart()");
    }
}
