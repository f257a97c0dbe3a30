/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: every load
 * reports a failed load to its listener on the main thread, and nothing rewards by itself.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the real class keeps it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // no ad server: the load fails (3, no fill) once the caller's code has run
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(3);
            }
        });
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
