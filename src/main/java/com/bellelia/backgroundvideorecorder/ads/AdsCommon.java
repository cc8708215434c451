/*
 * Static helpers that run ads only when MyApplication.getuser_balance() is zero. OneTimeCall
 * preloads three interstitials. InterstitialAdsOnly counts calls and shows the first interstitial
 * once every click calls, then reloads it. RegulerBanner shows the banner views or hides them.
 */
package com.bellelia.backgroundvideorecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellelia.backgroundvideorecorder.ads.admob.AdMobBanner;
import com.bellelia.backgroundvideorecorder.ads.admob.AdMobInterstitialClick;

public abstract class AdsCommon {
    public static void OneTimeCall(final Context context) {
        Log.e("Loading ads", "Balance: "+MyApplication.getuser_balance());

        if (MyApplication.getuser_balance() == 0) {
            // The context is cast to Activity, so callers must pass an Activity or the cast
            // throws.
            AdMobInterstitialClick.getInstance().loadInterOne((Activity) context);
            AdMobInterstitialClick.getInstance().loadInterTwo((Activity) context);
            AdMobInterstitialClick.getInstance().loadInterThree((Activity) context);
        }
    }

    public static void InterstitialAdsOnly(final Activity context) {
        if (MyApplication.getuser_balance() == 0) {

        MyApplication.AdsClickCount = MyApplication.AdsClickCount + 1;
        // With click = 5, calls one to four only raise the counter. The fifth call resets it to 0
        // and shows the ad, so one ad is shown per five calls.
        if (MyApplication.AdsClickCount >= MyApplication.click) {
            MyApplication.AdsClickCount = 0;
            AdMobInterstitialClick.getInstance().showInterOnlyAdMobFirst(context,
                    () -> AdMobInterstitialClick.getInstance().loadInterOne(context));
        }
    }
    }


    public static void RegulerBanner(final Context context, RelativeLayout admob_banner, LinearLayout adContainer) {
        if (MyApplication.getuser_balance() == 0) {

        admob_banner.setVisibility(View.VISIBLE);
        new AdMobBanner().showAd((Activity) context, admob_banner, adContainer, null, "admob",
                new AdMobBanner.adMobSmallAdCallback() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdError(String error) {
                    }
                });
    }else {
            // A non-zero balance hides both the banner and its container.
            admob_banner.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }
    }

}
