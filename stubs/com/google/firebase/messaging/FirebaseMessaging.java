/*
 * Stand-in for Firebase, which no registry here serves. No push server has issued a token, so the
 * app subscribes to no topic.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
    }
}
