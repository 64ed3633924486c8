/*
 * Reports app events and screen views to three sinks: Firebase Analytics, the backend event
 * service resolved through Koin, and AdTrace. Each EventType constant wraps a
 * WelvetoAnalyticEvent. Its name keys Firebase and the service, and its token keys AdTrace.
 * trackEvent turns property values into strings once and sends the same map to all three sinks.
 * trackScreen updates the Firebase screen and then tells the event service, but never AdTrace.
 * Both public entry points return early in development builds, and Firebase calls are skipped when
 * no context was given.
 */
package ir.welveto.app.app

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceEvent
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.body.BSendEvent
import ir.welveto.app.viewmodel.EventService
import org.koin.core.KoinComponent

/**
 * Context may be null. Firebase is then skipped, while the event service and AdTrace still receive
 * every event.
 */
class EventTracker(private val context: Context?) : KoinComponent {
    /**
     * EventService is resolved from Koin once, at construction, so it must be registered before
     * this tracker is created.
     */
    private val eventService = getKoin()
        .get<EventService>()
    /**
     * Assigned only in init and never afterwards, so a null here lasts for the whole life of the
     * tracker.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Each constant carries a name, an AdTrace token and a third field. The name, not the
     * constant, is the key sent to Firebase and the event service, so renaming it changes the
     * reported event.
     */
    enum class EventType(val event: WelvetoAnalyticEvent) {
        /**
         * For this constant Firebase and the event service receive "like_post", while AdTrace
         * receives the second field.
         */
        POST_LIKE(WelvetoAnalyticEvent(
            "like_post",
            "s9t9ym",
            "ftszy"
        )),

        POST_UNLIKE(WelvetoAnalyticEvent(
            "unlike_post",
            "wtq4u5",
            "jnywr"
        )),

        POST_SHARE(WelvetoAnalyticEvent(
            "share_post",
            "vige5q",
            "hyzdr"
        )),

        POST_BOOK(WelvetoAnalyticEvent(
            "bookmark_post",
            "sn7zj0",
            "lfzrh"
        )),

        POST_UNBOOK(WelvetoAnalyticEvent(
            "unbookmark_post",
            "c7k9dj",
            "hvpsj"
        )),

        POST_COMMENT(WelvetoAnalyticEvent(
            "post_comment",
            "of0aey",
            "itged"
        )),

        POST_CREATE(WelvetoAnalyticEvent(
            "post_create",
            "pgluu7",
            "kziyr"
        )),

        LOGIN(WelvetoAnalyticEvent(
            "login",
            "uva7ay",
            "zifvd"
        )),

        REGISTER(WelvetoAnalyticEvent(
            "register",
            "of8i45",
            "mvunf"
        )),

        REGISTER_BUSINESS(WelvetoAnalyticEvent(
            "register_business",
            "0mj1l4",
            "tmhxd"
        )),

        BUSINESS_REVIEW(WelvetoAnalyticEvent(
            "business_review",
            "kcz5o5",
            "wwyuz"
        )),

        BUSINESS_SWITCH(WelvetoAnalyticEvent(
            "business_switch",
            "lq7019",
            "txwks"
        )),

        BUSINESS_CREATE(WelvetoAnalyticEvent(
            "business_create",
            "cc2azi",
            "pfzsm"
        )),

        REQUEST_SUBMIT(WelvetoAnalyticEvent(
            "request_create",
            "kohf3n",
            "uurlk"
        )),

        REQUEST_RESPONSE(WelvetoAnalyticEvent(
            "request_response",
            "fqo1mv",
            "dgvak"
        )),

        TAB_BAR_PLUS_BUTTON_CLICK(WelvetoAnalyticEvent(
            "tab_bar_plus_button_click",
            "6zvsmx",
            "bpvmu"
        )),

        PLUS_BUTTON_REQUEST(WelvetoAnalyticEvent(
            "plus_button_request",
            "gzud5i",
            "xbdqv"
        )),

        PLUS_BUTTON_POST(WelvetoAnalyticEvent(
            "plus_button_post",
            "a1gj7i",
            "ajmlo"
        )),

        REQUEST_DESCRIPTION(WelvetoAnalyticEvent(
            "request_description",
            "pr792d",
            "revvj"
        )),

        REQUEST_CATEGORY(WelvetoAnalyticEvent(
            "request_category",
            "tkj6o1",
            "lccbf"
        )),

        REQUEST_LOCATION(WelvetoAnalyticEvent(
            "request_location",
            "6s91ui",
            "jnfrp"
        )),

        FIRST_LOCATION_SUBMIT(WelvetoAnalyticEvent(
            "1st_loc_submit",
            "xl0pb9",
            ""
        )),

        FIRST_LOCATION_AUTO_FIND(WelvetoAnalyticEvent(
            "1st_loc_auto_find",
            "rjusx5",
            ""
        )),

        FIRST_LOCATION_MANUAL_FIND(WelvetoAnalyticEvent(
            "1st_loc_manual_find",
            "pp7lq4",
            ""
        )),

        FIRST_CITY_TEHRAN(WelvetoAnalyticEvent(
            "1st_city_teh",
            "k99rzs",
            ""
        )),

        FIRST_CITY_NOT_TEHRAN(WelvetoAnalyticEvent(
            "1st_city_not_teh",
            "68x9f6",
            ""
        )),

        HOME_FILTER_CATEGORY(WelvetoAnalyticEvent(
            "home_filter_category",
            "udyq21",
            ""
        )),

        HOME_DIRECT_MESSAGE(WelvetoAnalyticEvent(
            "home_direct_message",
            "mt4do7",
            ""
        )),

        HOME_DIRECT_CALL_CONFIRM(WelvetoAnalyticEvent(
            "home_direct_call_confirm",
            "hv4tm8",
            ""
        )),

        HOME_DIRECT_CALL(WelvetoAnalyticEvent(
            "home_direct_call",
            "uvqk29",
            ""
        )),

        HOME_POST_MORE_BUTTON(WelvetoAnalyticEvent(
            "home_post_more_button",
            "95ltka",
            ""
        )),

        HOME_POST_MORE_BUTTON_GO_TO_BUSINESS_PAGE(WelvetoAnalyticEvent(
            "home_post_more_button_business_page",
            "no144r",
            ""
        )),

        HOME_POST_MORE_BUTTON_GO_TO_BUSINESS_REPORT(WelvetoAnalyticEvent(
            "home_post_more_button_business_report",
            "dm2qm1",
            ""
        )),

        HOME_POST_MORE_BUTTON_EDIT(WelvetoAnalyticEvent(
            "home_post_more_button_edit",
            "qwp1rg",
            ""
        )),

        HOME_POST_MORE_BUTTON_DELETE(WelvetoAnalyticEvent(
            "home_post_more_button_delete",
            "lfn5rq",
            ""
        )),

        HOME_LIKE_BY_ICON(WelvetoAnalyticEvent(
            "home_like_by_icon",
            "0jhgyr",
            ""
        )),

        HOME_LIKE_BY_DOUBLE_CLICK(WelvetoAnalyticEvent(
            "home_like_by_double_click",
            "m0lppm",
            ""
        )),

        BUSINESS_NAVIGATE(WelvetoAnalyticEvent(
            "business_navigate",
            "ozn170",
            ""
        )),

        BUSINESS_DIRECT_MESSAGE(WelvetoAnalyticEvent(
            "business_direct_message",
            "2veyek",
            ""
        )),

        BUSINESS_DIRECT_CALL(WelvetoAnalyticEvent(
            "business_direct_call",
            "77pyry",
            ""
        )),

        DIRECT_MESSAGE_FIRST_CHAT_SENT(WelvetoAnalyticEvent(
            "direct_message_first_chat_sent",
            "l8xf7u",
            ""
        )),

        /**
         * An ordinary event like the others; trackScreen does not use this constant, since screen
         * views go through setFirebaseScreen and the service's trackScreen.
         */
        PAGE_VIEW(WelvetoAnalyticEvent(
            "page_view",
            "pui96q",
            ""
        )),

        CHAT_NEW_MESSAGE_REQUEST(WelvetoAnalyticEvent(
            "chat_new_message_request",
            "6uxt26",
            ""
        )),

        CHAT_NEW_REQUEST(WelvetoAnalyticEvent(
            "chat_new_request",
            "sa8b8r",
            ""
        )),

        CHAT_NEW_MESSAGE_BUSINESS(WelvetoAnalyticEvent(
            "chat_new_message_business",
            "cf5h46",
            ""
        )),

        CHAT_OLD_MESSAGE(WelvetoAnalyticEvent(
            "chat_old_message",
            "qn8ra2",
            ""
        )),

        CHAT_OLD_MESSAGE_CLICK_AND_SEND_NEW_CHAT(WelvetoAnalyticEvent(
            "chat_old_message_click_and_send_new_chat",
            "l2w36k",
            ""
        )),

        PROFILE_TRANSFER_INSTAGRAM_POSTS(WelvetoAnalyticEvent(
            "profile_transfer_instagram_posts",
            "58skx8",
            ""
        )),

        /**
         * The reported name is "profile_transfer_instagram_complete", without "posts", unlike the
         * constant name; the string is what gets sent.
         */
        PROFILE_TRANSFER_INSTAGRAM_POSTS_COMPLETE(
            WelvetoAnalyticEvent(
                "profile_transfer_instagram_complete",
                "hn85vy",
                ""
            )),

        PROFILE_TRANSFER_INSTAGRAM_POSTS_PUBLISH(
            WelvetoAnalyticEvent(
                "profile_transfer_instagram_publish",
                "f9uk9h",
                ""
            )),


        LOCATION_CHANGE(WelvetoAnalyticEvent(
            "location_change", "f5b5yr", ""
        )),

        LOGOUT(WelvetoAnalyticEvent("logout", "jzk0x4", "")),

        SEARCH_ICON(WelvetoAnalyticEvent("search_icon", "0g7a3u", "")),

        SEARCH_SELECT_RECENT(WelvetoAnalyticEvent("search_select_recent", "3gxbu0", "")),

        SEARCH_SELECT_RECOMMENDED(WelvetoAnalyticEvent("search_select_recommended", "f638bi", "")),

        SEARCH_SUBMIT(WelvetoAnalyticEvent("search_submit", "lpa9db", "")),
        HOME_POST_ADD_COMMENT(WelvetoAnalyticEvent("home_post_add_comment", "9w9fnw", "")),
        HOME_POST_ADD_COMMENT_SUBMIT(WelvetoAnalyticEvent("home_post_add_comment_submit", "8pi40q", "")),

        CATEGORY_PARENT(WelvetoAnalyticEvent("category_parent", "258gcv", "")),
        CATEGORY_CHILD(WelvetoAnalyticEvent("category_child", "7ktbds", "")),

        HOME_SLIDER_REQUEST(WelvetoAnalyticEvent("home_slider_request", "kk6682", "")),

        SEARCH_CHANGE_TAB(WelvetoAnalyticEvent("search_change_tab", "", "")),
        SEARCH_ITEM_CLICK(WelvetoAnalyticEvent("search_item_click", "", "")),
        CHAT_HINT_CLICKED(WelvetoAnalyticEvent("chat_hint_clicked", "", "")),
        CHAT_REQUEST_RESPONSE(WelvetoAnalyticEvent("chat_request_response", "", "")),
        ADD_POST_FILTER_SWITCH(WelvetoAnalyticEvent("add_post_filter_switch", "", "")),
        RETURNED_TO_APP(WelvetoAnalyticEvent("returned_to_app", "", "")),

        CREATE_SECURE_PAYMENT(WelvetoAnalyticEvent("create_secure_payment", "", "")),
        REQUEST_COMPLETION_ACTION(WelvetoAnalyticEvent("request_completion_action", "", "")),

        REMOVE_BUSINESS(WelvetoAnalyticEvent("remove_business", "", ""))
        /**
         * The semicolon closes the constant list; the enum has no members besides the event
         * property.
         */
        ;
    }

    /**
     * With a null context firebaseAnalytics stays null, and every Firebase call below becomes a
     * no-op through the safe call.
     */
    init {
        // FirebaseAnalytics.getInstance needs a Context, so this is the only place that can set
        // the field.
        if (context != null) {
            firebaseAnalytics =
                FirebaseAnalytics.getInstance(context)
        }
    }

    
    /**
     * AdTrace identifies the event by its token, not by its name. Each property becomes a partner
     * parameter, and a null or empty map sends the bare event.
     */
    private fun trackAdTrace(welvetoAnalyticEvent: WelvetoAnalyticEvent, params: HashMap<String, String>?) {
        // A new AdTraceEvent is built on each call, so partner parameters from one event never
        // carry over to the next.
        val adTraceEvent = AdTraceEvent(welvetoAnalyticEvent.adtraceToken)
        // isNullOrEmpty lets the compiler treat params as non-null inside the block, so the
        // entries loop needs no safe call.
        if (!params.isNullOrEmpty()) {
            params.entries.forEach { item ->
                adTraceEvent.addPartnerParameter(item.key, item.value)
            }
        }
        AdTrace.trackEvent(adTraceEvent)
    }

    
    /**
     * Properties are copied as string extras. A null or empty map still logs the event, with an
     * empty bundle.
     */
    private fun trackFirebase(welvetoAnalyticEvent: WelvetoAnalyticEvent, params: HashMap<String, String>?) {
        // A fresh Bundle per event keeps the properties of separate events apart.
        val bundle = Bundle()
        if (!params.isNullOrEmpty()) {
            params.entries.forEach { item ->
                bundle.putString(item.key, item.value)
            }
        }
        // Logged under the event name. When firebaseAnalytics is null this line does nothing, but
        // trackEvent still goes on to the other two sinks.
        firebaseAnalytics?.logEvent(welvetoAnalyticEvent.name, bundle)
    }

    
    /**
     * Firebase attaches a screen name to an Activity, so a non-activity context skips this step.
     * The event service still records the screen through sendScreenEvent.
     */
    private fun setFirebaseScreen(screenName: String) {
        if (!screenName.isBlank()) {
            // The is-check also smart-casts the private val context, so setCurrentScreen receives
            // it as an Activity.
            if (context is FragmentActivity) {
                firebaseAnalytics?.setCurrentScreen(context, screenName, null)
            }
        }
    }

    private fun sendScreenEvent(screenName: String) {
        // Passes the name on unchanged; trackScreen has already dropped blank names and
        // development builds.
        eventService.trackScreen(screenName)
    }

    /**
     * Unlike the other sinks, the backend receives the map as given, so callers pass an empty map
     * rather than null when there are no properties.
     */
    private fun sendServiceEvent(welvetoAnalyticEvent: WelvetoAnalyticEvent, params: HashMap<String, String>) {
        // The body pairs the event name with the string map, for example ("like_post", {id="42"}).
        val event = BSendEvent(welvetoAnalyticEvent.name, params)
        eventService.sendEvent(event)
    }

    /**
     * In development builds nothing reaches any sink. Otherwise the same event name and properties
     * go to Firebase, then the event service, then AdTrace.
     */
    fun trackEvent(event: EventType, properties: Map<String, Any>) {
        // Checked before any conversion, so development builds do no work and reach none of the
        // three sinks.
        if (ApiEndpoints.isDevelopment) return
        // Each value becomes its toString(), so {id=42, liked=true} turns into {id="42",
        // liked="true"}. The copy is a HashMap because the private helpers take that type.
        val properties = HashMap(properties.mapValues { it.value.toString() })

        // All three calls get the same converted map, so every sink sees identical keys and
        // values.
        trackFirebase(event.event, properties)
        sendServiceEvent(event.event, properties)
        trackAdTrace(event.event, properties)
    }

    /**
     * Blank names are dropped before anything else, so no sink ever records an empty screen.
     */
    fun trackScreen(screenName: String) {
        if (screenName.isBlank()) return
        // This runs after the blank check, so in development builds neither Firebase nor the event
        // service sees any screen.
        if (ApiEndpoints.isDevelopment) return

        // Firebase is updated first, then the event service. Both receive the same name.
        setFirebaseScreen(screenName)
        logScreenEmpty(screenName)
        sendScreenEvent(screenName)
    }

    // Does nothing.
    private fun logScreenEmpty(screenName: String) {

    }

    /**
     * A data class, so two events with the same three fields compare equal.
     */
    data class WelvetoAnalyticEvent(
        val name: String,
        val adtraceToken: String,
        val metrixSlug: String
    )
}
