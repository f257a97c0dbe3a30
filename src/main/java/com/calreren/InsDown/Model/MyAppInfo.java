/*
 * Application subclass that sets up Firebase and Google Analytics when the process starts.
 * onCreate installs MultiDex and initializes Firebase. It subscribes to the "heart" messaging
 * topic only when an instance-ID token already exists. It then builds an Analytics tracker and
 * stores it in static fields for other code.
 */
package com.calreren.InsDown.Model;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calreren.InsDown.util.Log;

public class MyAppInfo extends MultiDexApplication {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {

        MultiDex.install(this);

        FirebaseApp.initializeApp(this);
        String pushtoken = FirebaseInstanceId.getInstance().getToken();
        Log.d("pushtoken : "+pushtoken);
        if(pushtoken != null){
            FirebaseMessaging.getInstance().subscribeToTopic("heart");
        }

        analytics = GoogleAnalytics.getInstance(this);
        // Queued analytics hits are dispatched every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // super.onCreate runs last, after the static analytics and tracker fields have been
        // filled.
        super.onCreate();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
