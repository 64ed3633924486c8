package ir.welveto.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.q

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Only defers to the superclass; adds no handling of its own.
     */
    override fun p(message: q) {
        super.p(message)
    }
}
