/*
 * Forwards a verification code from a broadcast to the callback, but only for the action
 * "action_verification_code_received" with a "bundle_verification_code" extra; a null extra value
 * is passed on as an empty string.
 */
package ir.welveto.app.app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VerificationCodeReceiver(
    private val onCodeReceived: (String) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if ("action_verification_code_received" == intent!!.action) {
            if (intent.hasExtra("bundle_verification_code")) {
                onCodeReceived(
                    intent.getStringExtra("bundle_verification_code")
                        ?: ""
                )
            }
        }
    }


}
