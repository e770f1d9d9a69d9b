/*
 * Stand-in for Firebase instance ids (not served by any registry): this install's registration
 * token, made at random on first use and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Not kept across restarts, unlike real tokens.
     */
    private final String mToken = "fcm-" + UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return mToken;
    }
}
