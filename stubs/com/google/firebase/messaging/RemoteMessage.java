// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Messaging; the vendor repository is not reachable here).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
