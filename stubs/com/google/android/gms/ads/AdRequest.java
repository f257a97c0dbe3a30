/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: every load
 * reports a failed load to its listener on the main thread, and nothing rewards by itself.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Ignores the id, unlike the real builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
