/*
 * Picks up SMS Retriever broadcasts, strips the message down to its digits, keeps the first five
 * as a verification code and rebroadcasts it within this app's package.
 */
package ir.welveto.app.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent throws here because of the !!, and other actions are ignored.
        if (intent!!.action != SmsRetriever.SMS_RETRIEVED_ACTION)
            return
        val extras = intent.extras
        val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

        // Only SUCCESS is handled; timeouts and other status codes send nothing.
        when (smsRetrieverStatus.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val smsBody = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as? String
                // Get sms number from base message body and put it to a value
                var verificationCode = smsBody?.replace(Regex("[^0-9]"), "")
                if (verificationCode != null)
                    // Example: the body "Code: 12345, ref 9" gives the digits "123459" and then
                    // "12345".
                    verificationCode = verificationCode.take(5)

                val smsIntent = Intent("action_verification_code_received")
                // setPackage limits delivery to receivers in this app.
                smsIntent.setPackage(context?.packageName)
                smsIntent.putExtra("bundle_verification_code", verificationCode)
                context?.sendBroadcast(smsIntent)
            }
        }

    }
}
