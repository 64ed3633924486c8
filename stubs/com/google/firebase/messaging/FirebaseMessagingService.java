// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Messaging; the vendor
// repository is not reachable here). A plain Service: with no Firebase backend no message or token arrives.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
