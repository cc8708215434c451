/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served with the API that
 * the app calls. No ad network can be reached here: every load ends in its failure callback (no fill).
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
