/*
 * Each public method builds a new parameter map, fills it with zero to two values under
 * resource-resolved key names, and passes it with one EventType to the shared EventTracker. The
 * class holds no state besides the application and that sender, so the methods can be called in
 * any order, and each sends exactly one event.
 */
package ir.welveto.app.app

import android.app.Application

import androidx.annotation.StringRes

import ir.welveto.app.R
import ir.welveto.app.app.EventTracker.EventType
import ir.welveto.app.util.getDynamicString

/**
 * Sends app events through [EventTracker], with parameter keys resolved from string
 * resources via [resolveKey].
 */
class AnalyticsTracker(appContext: Application) {

    private val application = appContext
    private val eventSender = EventTracker(appContext)

    /**
     * Key names come from string resources through getDynamicString, so the payload keys are
     * whatever the resources hold, not literals in this class.
     */
    private fun resolveKey(@StringRes id: Int) = application.getDynamicString(id)


    /**
     * Sends the event with an empty parameter map; the other parameterless methods do the same.
     */
    fun trackBusinessDirectCall() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.BUSINESS_DIRECT_CALL, params)
    }

    /**
     * businessId goes under the same key that trackPostCreate uses, and ratedBusinessId gets its
     * own second-business key.
     */
    fun trackBusinessReview(businessId: String, ratedBusinessId: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_business_id)] = businessId
        params[resolveKey(R.string.key_event_second_business_id)] = ratedBusinessId
        eventSender.trackEvent(EventType.BUSINESS_REVIEW, params)
    }

    fun trackChatOldMessage() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.CHAT_OLD_MESSAGE, params)
    }

    fun trackChatRequestResponse(selectedOptionStr: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_selected_option)] = selectedOptionStr
        eventSender.trackEvent(EventType.CHAT_REQUEST_RESPONSE, params)
    }

    fun trackCreateSecurePayment() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.CREATE_SECURE_PAYMENT, params)
    }

    /**
     * Shares the origin key with trackHomeDirectMessage; only the event type tells the two apart.
     */
    fun trackHomeDirectCall(origin: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_origin_name)] = origin
        eventSender.trackEvent(EventType.HOME_DIRECT_CALL, params)
    }

    fun trackHomeDirectMessage(origin: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_origin_name)] = origin
        eventSender.trackEvent(EventType.HOME_DIRECT_MESSAGE, params)
    }

    fun trackHomeFilterCategory(serviceName: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_service_name)] = serviceName
        eventSender.trackEvent(EventType.HOME_FILTER_CATEGORY, params)
    }

    fun trackHomeSliderRequest() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.HOME_SLIDER_REQUEST, params)
    }

    fun trackLogout() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.LOGOUT, params)
    }

    fun trackPostCreate(businessId: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_business_id)] = businessId
        eventSender.trackEvent(EventType.POST_CREATE, params)
    }

    fun trackRemoveBusiness() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.REMOVE_BUSINESS, params)
    }

    /**
     * The deep link string is sent as given, with no parsing or checking.
     */
    fun trackRequestCompletionAction(deepLink: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_deep_link)] = deepLink
        eventSender.trackEvent(EventType.REQUEST_COMPLETION_ACTION, params)
    }

    /**
     * The hint link is sent unchanged under its own hint-link key.
     */
    fun trackChatHintClicked(link: String) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_hint_link)] = link
        eventSender.trackEvent(EventType.CHAT_HINT_CLICKED, params)
    }

    fun trackReturnedToApp() {
        val params = HashMap<String, Any>()
        eventSender.trackEvent(EventType.RETURNED_TO_APP, params)
    }

    /**
     * The boolean is sent as a string: true becomes "post" and false becomes "business".
     */
    fun trackSearchChangeTab(isSearchingPost: Boolean) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_tab)] = if (isSearchingPost) "post" else "business"
        eventSender.trackEvent(EventType.SEARCH_CHANGE_TAB, params)
    }

    /**
     * Uses the same tab key and mapping as trackSearchChangeTab, so both events report the tab in
     * the same form.
     */
    fun trackSearchItemClick(isSearchingPost: Boolean) {
        val params = HashMap<String, Any>()
        params[resolveKey(R.string.key_event_tab)] = if (isSearchingPost) "post" else "business"
        eventSender.trackEvent(EventType.SEARCH_ITEM_CLICK, params)
    }
}
