/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served with the API that
 * the app calls. No ad network can be reached here: every load ends in its failure callback (no fill).
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /** code: the ad network's error code, which the app does not read. */
    public AdError(int code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
