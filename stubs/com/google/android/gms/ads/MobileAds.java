/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served with the API that
 * the app calls. No ad network can be reached here: every load ends in its failure callback (no fill).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Reports completion on the main thread; there are no adapters to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    /** There is no ad network here to configure. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /** Stand-in only: ends a load on the main thread with the no-fill error. */
    public static void failLoad(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.")));
    }
}
