/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: every load
 * reports a failed load to its listener on the main thread, and nothing rewards by itself.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
