/*
 * No-op callback passed to setPushToken first, so the response is dropped.
 */
package ir.welveto.app.viewmodel

import ir.welveto.app.models.JResponse

internal object IgnorePushTokenSuccess : (JResponse<Any>) -> Unit {
    override fun invoke(jResponse: JResponse<Any>) {}
}
