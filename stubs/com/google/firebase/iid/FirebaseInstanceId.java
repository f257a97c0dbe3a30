/*
 * Stand-in for Firebase, which no registry here serves. No push server has issued a token, so the
 * app subscribes to no topic.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        return null;
    }
}
