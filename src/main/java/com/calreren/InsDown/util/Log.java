package com.calreren.InsDown.util;

/**
 * The app's log, over android.util.Log under one tag.
 */
public class Log {
    static final String TAG = "InsDown";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    /**
     * For a long text such as a whole JSON: android.util.Log cuts a line at about 4000 characters,
     * so the text is written in pieces.
     */
    public static void f(String msg) {
        // A message of 9000 characters is logged as pieces 0–4000, 4000–8000 and 8000–9000. An
        // empty message logs nothing.
        for (int i = 0; i < msg.length(); i += 4000) {
            android.util.Log.d(TAG, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }

    public static void exception(Exception e) {
        // Passing e as the throwable also logs its stack trace.
        android.util.Log.e(TAG, e.toString(), e);
    }
}
