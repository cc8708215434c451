/*
 * Keeps up to three loaded interstitial ads in one process-wide instance and shows the first of
 * them on request. Each load call fills its slot when the ad network answers, or empties it on
 * failure. Showing takes the ad out of slot one before calling show, so a given ad is shown at
 * most once, and the slot stays empty until slot one is loaded again.
 */
package com.bellelia.backgroundvideorecorder.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * One instance holds three interstitial slots. A slot keeps its ad until it is shown.
 */
public class AdMobInterstitialClick {
    private static AdMobInterstitialClick instance;

    /**
     * Indexes 0 to 2 match loadInterOne to loadInterThree, and null means no ad is ready. The
     * array is public, which lets tests place an ad in a slot directly.
     */
    public final InterstitialAd[] slots = new InterstitialAd[3];

    public interface AdCloseCallback {
        void onAdClosed();
    }

    /**
     * Created lazily on first use; synchronized so two threads cannot each create an instance.
     */
    public static synchronized AdMobInterstitialClick getInstance() {
        if (instance == null) instance = new AdMobInterstitialClick();
        return instance;
    }

    public void loadInterOne(Activity activity) {
        load(activity, 0);
    }

    public void loadInterTwo(Activity activity) {
        load(activity, 1);
    }

    public void loadInterThree(Activity activity) {
        load(activity, 2);
    }

    private void load(Activity activity, int slot) {
        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        slots[slot] = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failed load also drops any ad the slot held before.
                        slots[slot] = null;
                        // Logs the one-based slot number, so index 0 appears as "Slot 1".
                        Log.e("AdMobInterstitial", "Slot " + (slot + 1) + " failed: " + error.getMessage());
                    }
                });
    }

    /**
     * Shows slot one when it holds an ad and runs callback once that ad closes; with no ad the
     * callback runs at once.
     */
    public void showInterOnlyAdMobFirst(Activity activity, AdCloseCallback callback) {
        InterstitialAd ad = slots[0];
        if (ad == null) {
            callback.onAdClosed();
            return;
        }
        // Cleared before showing, so a second call while this ad is on screen finds no ad and runs
        // its callback at once.
        slots[0] = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                callback.onAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                // The callback also runs when the ad cannot be shown, so the caller always gets to
                // continue.
                callback.onAdClosed();
            }
        });
        ad.show(activity);
    }
}
