/*
 * Carries out a server-sent action from within a fragment by taking one of two paths. If the url
 * is not blank and the host is MainActivity, the url is opened through the DeepLinkHandler from
 * Koin and handling ends. Otherwise, an attached apiCall is run through generalApiCall, wrapped in
 * EventBus loading events. An action with neither does nothing.
 */
package ir.welveto.app.app.base

import androidx.fragment.app.Fragment
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.chat.ChatRequestFragment
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JResponse
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.generalApiCall
import org.koin.core.KoinComponent

class FragmentActionHandler(private val fragment: Fragment) : ActionHandler, KoinComponent {

    override fun handleAction(action: JAction) {
        // --- Priority 1: Handle Deep Link URL (if it exists) ---
        if (fragment.activity is MainActivity && !action.url.isNullOrBlank()) {
            val deepLinkHandler = getKoin().get<DeepLinkHandler>()
            val mAct = fragment.activity as MainActivity

            deepLinkHandler.openUrl(mAct, action.url)

            // Only clicks from ChatRequestFragment are reported to analytics, with the opened url.
            if(this.fragment is ChatRequestFragment) {
                getKoin().get<AnalyticsTracker>().trackChatHintClicked(action.url)
            }

            // Because of this return, an action that carries both a url and an apiCall never runs
            // the call when the host is MainActivity.
            return
        }

        // --- Priority 2: Handle API Call (if it exists) ---
        action.apiCall?.let { logic ->
            EventBusPoster.showLoading()

            // The fragment must be attached, since activity!! throws otherwise. Both callbacks
            // hide the loading indicator; only a success with a non-blank message also shows an
            // info dialog.
            ApiContext(fragment.activity!!.applicationContext).generalApiCall(
                apiCall = logic,
                success = { response: JResponse<Any> ->
                    response.message?.let {
                        if (it.isNotBlank()) {
                            EventBusPoster.showInfoDialog(it)
                        }
                    }
                    EventBusPoster.hideLoading()
                },
                failure = { _: JResponse<Any> ->
                    EventBusPoster.hideLoading()
                }
            )
        }
    }
}
