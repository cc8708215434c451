/*
 * Application subclass that opens the shared preferences, records the last started Activity, and
 * delays AdMob and Firebase setup by 2.5 seconds onto one background thread. Its static fields
 * hold the ad pacing counters and the preference handle that AdsCommon reads through
 * getuser_balance. When the whole process comes to the foreground it asks AppOpenAdManager to show
 * an app-open ad in the last started activity. The manager loads only while the balance is zero,
 * keeps at most one ad for up to four hours, and starts a new load after each show, failure or
 * missing ad.
 */
package com.bellelia.backgroundvideorecorder.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Threshold and running count used by AdsCommon.InterstitialAdsOnly to pace interstitials.
     */
    public static int click = 5;
    public static int backclick = 5;
    public static int AdsClickCount = 0;
    public static int backAdsClickCount = 0;
    public static String Type1 = "admob";
    public static String Type2 = "fb";
    public static String Type3 = "";
    public static String Type4 = "";
    public static int checkInAppUpdate = 0;
    public static SharedPreferences.Editor editorInApp;
    /**
     * Set only in onCreate, so getuser_balance before that throws NullPointerException.
     */
    public static SharedPreferences sharedPreferencesInApp;
    /**
     * Only ever assigned, never cleared, so it can point to an activity that has since stopped or
     * been destroyed.
     */
    public Activity currentActivity;
    /**
     * Stays null until initAdMob runs on the background thread, so a foreground event before then
     * shows nothing.
     */
    public AppOpenAdManager appOpenAdManager;

    /**
     * One thread runs the init task, keeping initAdMob ahead of initFirebase.
     */
    public final java.util.concurrent.ExecutorService backgroundExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    @Override
    public void onCreate() {
        // Times only the synchronous part of onCreate, since the deferred SDK setup runs later.
        final long t0 = SystemClock.elapsedRealtime();
        super.onCreate();

        Log.d("STARTUP_TS", "MyApplication.onCreate start");

        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        sharedPreferencesInApp = getSharedPreferences("my", MODE_PRIVATE);
        editorInApp = sharedPreferencesInApp.edit();

        // Defer SDK initialization to a background thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Both calls share one try, so an exception from initAdMob also skips initFirebase.
            backgroundExecutor.execute(() -> {
                try {
                    initAdMob();
                    initFirebase();
                } catch (Exception e) {
                    Log.e("MyApplication", "Init error", e);
                }
            });
        }, 2500);

        Log.d("STARTUP_TS", "MyApplication.onCreate end in " + (SystemClock.elapsedRealtime() - t0) + " ms");
    }

    // Track first launch
    public static boolean isFirstLaunch(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("app_prefs", MODE_PRIVATE);
        return !sp.getBoolean("first_launch_done", false);
    }
    public static void markFirstLaunchDone(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("app_prefs", MODE_PRIVATE);
        // apply() writes in the background, and later reads in this process see the new value at
        // once.
        sp.edit().putBoolean("first_launch_done", true).apply();
    }
    public final void initAdMob() {
        Log.d("MyApplication", "AdMob init started...");
        // Initialization finishes asynchronously, and the callback only logs when it is done.
        MobileAds.initialize(getApplicationContext(), initializationStatus ->
                Log.d("MyApplication", "AdMob initialized"));
        List<String> testDevices = Arrays.asList("YOUR_TEST_DEVICE_ID");
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build());
        // The manager exists only from here on, which is what onMoveToForeground checks for.
        appOpenAdManager = new AppOpenAdManager();
        Log.d("MyApplication", "AdMob init done ✅");
    }

    public final void initFirebase() {
        try {
            FirebaseApp.initializeApp(getApplicationContext());
            // Any Firebase failure is caught and logged here, so it never reaches the outer init
            // handler.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            Log.d("MyApplication", "Firebase initialized ✅");
        } catch (Exception e) {
            Log.e("MyApplication", "Firebase init failed", e);
        }
    }
    /**
     * Returns 0 when the key was never stored, so ads are enabled by default.
     */
    public static Integer getuser_balance() {
        return sharedPreferencesInApp.getInt("user_balance", 0);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * The ProcessLifecycleOwner ON_START event fires when the app as a whole becomes visible, not
     * on every activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (appOpenAdManager == null || currentActivity == null) return;
        appOpenAdManager.showAdIfAvailable(currentActivity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public class AppOpenAdManager {
        // Loaded ads expire after four hours
        private static final long PRELOAD_TIMEOUT = 14400000L;
        public AppOpenAd appOpenAd = null;
        public boolean isLoadingAd = false;
        public boolean isShowingAd = false;
        public long loadTime = 0;
        public final void loadAd(Context context) {
            // Skips a request while one is already in flight or a fresh ad is held.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }
            if (getuser_balance() == 0) {
                if (!"YOUR_APP_OPEN_AD_UNIT_ID".isEmpty()) {

            // Set before the request. Both callbacks clear it, so a failed load does not block
            // later loads.
            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context, "YOUR_APP_OPEN_AD_UNIT_ID", request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            // Wall-clock milliseconds used by isAdAvailable to age the ad.
                            loadTime = (new Date()).getTime();
                            isLoadingAd = false;
                            Log.d("AppOpenAdManager", "AppOpenAd loaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoadingAd = false;
                            Log.e("AppOpenAdManager", "AppOpenAd failed: " + loadAdError.getMessage());
                        }
                    });
        }
    }
    }
        /**
         * An ad loaded at time T counts as available while now − T < 14,400,000 ms. At exactly
         * four hours it is no longer available.
         */
        public final boolean isAdAvailable() {
            return appOpenAd != null && (new Date()).getTime() - loadTime < PRELOAD_TIMEOUT;
        }

        public final void showAdIfAvailable(Activity activity) {
            showAdIfAvailable(activity, new OnShowAdCompleteListener() {
                @Override
                public void onShowAdComplete() {
                }
            });
        }

        public final void showAdIfAvailable(Activity activity, OnShowAdCompleteListener completionListener) {
            // Stops a second show while an ad is still on screen.
            if (isShowingAd) {
                Log.d("AppOpenAdManager", "Ad already showing.");
                return;
            }

            // With no usable ad, the listener runs at once and a load starts, so a later
            // foreground event can show the ad.
            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "Ad not ready.");
                completionListener.onShowAdComplete();
                loadAd(activity);
                return;
            }

            // Set before show(), so a foreground event during the ad returns at the guard above.
            isShowingAd = true;
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // An app-open ad is shown once. It is dropped after dismissal and the
                            // next one is loaded.
                            appOpenAd = null;
                            isShowingAd = false;
                            completionListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // A failed show ends the same way as a dismissal, so the listener
                            // still runs and a new load starts.
                            appOpenAd = null;
                            isShowingAd = false;
                            completionListener.onShowAdComplete();
                            loadAd(activity);
                        }
                    });
            appOpenAd.show(activity);
        }
    }
}
