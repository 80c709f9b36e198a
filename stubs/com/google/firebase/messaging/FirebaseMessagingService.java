// Stand-in for Firebase Cloud Messaging's service base class (see FirebaseMessaging): a plain
// Service whose onNewToken the app overrides. Nothing here delivers tokens or messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
