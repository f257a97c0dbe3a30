/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: every load
 * reports a failed load to its listener on the main thread, and nothing rewards by itself.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        // no ad server: the load fails (3, no fill) once the caller's code has run
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    /**
     * Always false, as no load succeeds here.
     */
    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
    }
}
