package com.bellelia.backgroundvideorecorder.ads.admob;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Loads one banner into a container and reports the outcome. When the load fails, the frame is
 * hidden so no empty space is left for it.
 */
public class AdMobBanner {

    public interface adMobSmallAdCallback {
        void onAdLoaded();

        void onAdError(String error);
    }

    /**
     * placeholder, when given, stands in the frame until the banner has loaded. network names the
     * ad network: "admob", the only one that this class serves.
     */
    public void showAd(Activity activity, RelativeLayout frame, LinearLayout container, View placeholder,
                       String network, adMobSmallAdCallback callback) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (placeholder != null) placeholder.setVisibility(View.GONE);
                callback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e("AdMobBanner", "Banner failed: " + error.getMessage());
                container.removeAllViews();
                frame.setVisibility(View.GONE);
                callback.onAdError(error.getMessage());
            }
        });
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
