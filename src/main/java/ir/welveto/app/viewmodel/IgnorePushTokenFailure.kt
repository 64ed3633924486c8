/*
 * No-op JResponse callback passed by SessionViewModel.sendPushToken, discarding the response.
 */
package ir.welveto.app.viewmodel

import ir.welveto.app.models.JResponse

internal object IgnorePushTokenFailure : (JResponse<Any>) -> Unit {
    override fun invoke(jResponse: JResponse<Any>) {}
}
