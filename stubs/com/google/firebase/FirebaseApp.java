/*
 * Stand-in for Firebase, which no registry here serves. No push server has issued a token, so the
 * app subscribes to no topic.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
