/*
 * Receives Firebase Cloud Messaging messages and passes each one only to the base service's
 * default handling.
 */
package ir.welveto.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }
}
