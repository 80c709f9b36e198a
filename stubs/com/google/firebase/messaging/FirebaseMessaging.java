// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services on the device
// and Google's servers and cannot run here. It holds only the members the app calls and answers
// with real, completed play-services Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    // Made once, at random, and then the same, as a device's registration token is.
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    /**
     * Completes at once, unlike FCM's, which fetches asynchronously.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
