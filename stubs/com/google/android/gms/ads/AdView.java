/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served with the API that
 * the app calls. No ad network can be reached here: every load ends in its failure callback (no fill).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner's view. Its load fails through the listener, and it stays empty. */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** The unit and size matter only to a real ad network. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdListener listener = adListener;
        if (listener == null) return;
        MobileAds.failLoad(new AdLoadCallback<Void>() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
