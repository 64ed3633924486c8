/*
 * Routes app-scheme and web-host links inside MainActivity by selecting bottom tabs, pushing or
 * replacing fragments and posting event-bus messages, and sends any other URL to an external app.
 * openUrl picks between the two paths. handleDeepLink stores the activity, makes sure it observes
 * the service-result LiveData once, and then dispatches on the host or the first path segment.
 * Links that carry a service id don't navigate right away: they set target (and sometimes
 * feedCallFrom) and ask the view model for the service, and the observer later reads target to
 * decide which screen to open with the loaded service. Many profile routes only select the profile
 * tab unless the business session reports a logged-in user.
 */
package ir.welveto.app.app.scenarios.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.AppConfig
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.bookmark.BookmarkFragment
import ir.welveto.app.app.businessmap.BusinessesOnMapFragment
import ir.welveto.app.app.business.validation.BusinessValidationFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.category.CategoryFragment
import ir.welveto.app.app.chat.ChatMessageFragment
import ir.welveto.app.app.home.HomeFragment
import ir.welveto.app.app.events.news.NewsListFragment
import ir.welveto.app.app.auth.login.LoginFragment
import ir.welveto.app.app.business.register.RegisterBusinessFragment
import ir.welveto.app.app.business.register.RegisterMainFragment
import ir.welveto.app.app.cashout.IpgActivationFragment
import ir.welveto.app.app.invite.InviteFragment
import ir.welveto.app.app.mysells.MySellsFragment
import ir.welveto.app.app.mysells.SellInfoFragment
import ir.welveto.app.app.ordercart.OrderHistoryFragment
import ir.welveto.app.app.ordercart.OrderInfoFragment
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.app.businessreview.ReviewTabsFragment
import ir.welveto.app.app.search.SearchFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.models.response.JResGetService
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.models.view.DeepLinkNavigation
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.util.parseLatLng
import java.util.HashMap
import java.util.Locale

/**
 * Holds one MainActivity at a time plus the pending service target, so the same instance has to be
 * reused across links for the single observer registration and the target hand-off to line up.
 */
class DeepLinkHandler(private val appContext: Context) {
    /**
     * Activity from the most recent handleDeepLink call; the private helpers reach it only through
     * safe calls.
     */
    var activity: MainActivity? = null
        private set

    /**
     * Which screen the observer opens once a service request succeeds, one value for each route
     * that waits for the service to load.
     */
    enum class DeepLinkTarget {
        HOME_WITH_SERVICE_ID,
        BUSINESS_ON_MAP_WITH_SERVICE_ID,
        REQUEST_WITH_SERVICE_ID
    }

    /**
     * Set just before requestService and read by the observer; handleDeepLink resets it to null so
     * a link that needs no service lookup does not reuse the previous link's choice.
     */
    var target: DeepLinkTarget? = null
        private set
    /**
     * Kept in a field because on the HOME_WITH_SERVICE_ID path it is used only after the
     * asynchronous service result arrives.
     */
    var feedCallFrom: String? = null
        private set
    /**
     * Activity whose LiveData already has this handler's observer, compared by identity so each
     * activity instance is observed once.
     */
    private var observedActivity: MainActivity? = null

    fun openUrl(activity: MainActivity, url: String) {
        if (url.isBlank()) return
        if (url.startsWith("welveto://")) {
            val deepLink = Uri.parse(url)
            handleDeepLink(activity, deepLink)
        } else {
            openExternalUrl(activity, url)
        }
    }

    fun appendQueryParams(
        deepLink: String,
        queryParamsToBeAdded: HashMap<String, String>
    ): String {
        var deepLink = deepLink
        try {
            var url = Uri.parse(deepLink)
            for ((key, value) in queryParamsToBeAdded) {
                url = url
                    .buildUpon()
                    .appendQueryParameter(key, value)
                    .build()
            }
            deepLink = url.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deepLink
    }

    /**
     * Dispatches an already parsed link: the app scheme is routed by host and the web host by
     * first path segment. Hosts or segments not listed below fall through and do nothing.
     */
    fun handleDeepLink(activity: MainActivity, uri: Uri) {
        this.activity = activity
        // Has to run after activity is stored, since it reads the view model through that field.
        observeServiceResult()
        target = null
        val deepLinkStr = uri.toString()
        // Debug builds log the full link.
        if (AppConfig.isDebug()) {
            logLongMessage("deepLink ----->::" + DeepLinkHandler::class.java.simpleName,
                deepLinkStr
            )
        }


        if (isWelvetoScheme(uri)) {
            val host = uri.host
            when {
                // Social connection succeeded: records an analytics event, shows a confirmation
                // dialog and opens the profile tab.
                host == activity.getString(R.string.dplnk_social_success) -> {
                    val analytics = EventTracker(activity)
                    analytics.trackEvent(
                        EventTracker.EventType.PROFILE_TRANSFER_INSTAGRAM_POSTS_COMPLETE,
                        HashMap()
                    )
                    showInfoDialog(activity,
                        activity.resolveString(R.string.social_selection_connect_success)
                    )
                    activity.selectBottomTab(MainActivity.TAB_PROFILE)
                }
                host == activity.getString(R.string.dplnk_social_failed) -> {
                    // Prefers a message carried in the link and falls back to the generic failure
                    // text when it is absent or blank.
                    var msg =
                        uri.getQueryParameter(activity.getString(R.string.dplnk_query_param_message))
                    if (msg.isNullOrBlank()) msg =
                        activity.resolveString(R.string.social_selection_connect_fail)
                    showInfoDialog(activity, msg)
                    activity.selectBottomTab(MainActivity.TAB_PROFILE)
                }
                host == "home" -> {
                    if (!uri.getQueryParameter("map").isNullOrBlank() && uri.getQueryParameter(
                            "map") == "true"
                    ) {
                        openBusinessMap(uri.getQueryParameter("service"))
                    } else if (!uri.getQueryParameter("sortByKey")
                            .isNullOrBlank() && !uri.getQueryParameter("sortByValue")
                            .isNullOrBlank()
                    ) {
                        openFeed(
                            uri.getQueryParameter("sortByKey")!!,
                            uri.getQueryParameter("sortByValue")!!,
                            uri.getQueryParameter("feedCallFrom")
                        )
                    } else if (!uri.getQueryParameter("service")
                            .isNullOrBlank() || !uri.getQueryParameter("requestID")
                            .isNullOrBlank() || !uri.getQueryParameter("feedCallFrom")
                            .isNullOrBlank()
                    ) {
                        // requestID goes into the slug parameter; with only feedCallFrom present,
                        // the call just selects the home tab and feedCallFrom is dropped.
                        openHomeWithService(uri.getQueryParameter("service"),
                            uri.getQueryParameter("requestID"),
                            uri.getQueryParameter("feedCallFrom")
                        )
                    } else {
                        openHomeWithService(null, null, null)
                    }
                }
                host == "business" -> {
                    // Only the list path is handled; kw becomes the category slug and service the
                    // service slug, with no coordinates.
                    if (uri.pathSegments.size > 0 && uri.pathSegments[0] == "list") {
                        val categorySlug = uri.getQueryParameter("kw")
                        val serviceSlug = uri.getQueryParameter("service")
                        openSearch(categorySlug, serviceSlug, null, null)
                    }
                }
                host == "cat" -> {
                    activity.selectBottomTab(MainActivity.TAB_HOME)
                    activity.pushFragment(CategoryFragment())
                }
                // A posts link without a path segment matches no branch and does nothing.
                host == "posts" && uri.pathSegments.isNotEmpty() -> {
                    val postSlug = uri.pathSegments[0]
                    openPost(postSlug)
                }
                // Three forms are handled: list with a business query, new, and post with a slug
                // query; any other first segment is ignored.
                host == "post" -> {
                    if (uri.pathSegments.size > 0) {
                        if (uri.pathSegments[0] == "list" &&
                            !uri.getQueryParameter("business").isNullOrBlank()
                        ) {
                            openBusinessPosts(uri.getQueryParameter("business"))
                        } else if (uri.pathSegments[0] == "new") {
                            openNewPost()
                        } else if (uri.pathSegments[0] == "post" &&
                            !uri.getQueryParameter("slug").isNullOrBlank()
                        ) {
                            openPost(uri.getQueryParameter("slug")!!)
                        }
                    }
                }
                // A first path segment picks a profile screen, and unknown segments do nothing.
                // With no segment, a business query switches business; otherwise only the profile
                // tab opens.
                host == "profile" -> {
                    if (uri.pathSegments.size > 0) {
                        when (uri.pathSegments[0]) {
                            "edit" -> {
                                openProfileEdit()

                            }
                            "register" -> {
                                handleRegister(uri.getQueryParameter("type"))
                            }
                            "login" -> {
                                openLogin()
                            }
                            "invite" -> {
                                openInvite()
                            }
                            "mySells" -> {
                                openMySells(uri.getQueryParameter("type"))
                            }
                            "mySellInfo" -> {
                                openMySellInfo(uri.getQueryParameter("id"))
                            }
                            "order" -> {
                                openOrder(uri.getQueryParameter("id"))
                            }
                            "orders" -> {
                                openOrders(uri.getQueryParameter("type"))
                            }
                            "bookmarks" -> {
                                openBookmarks()
                            }
                            "posts" -> {
                                openPosts()
                            }
                            "businessValidation" -> {
                                openBusinessValidation()
                            }
                            "news" -> {
                                openNews(uri.getQueryParameter("business"))
                            }
                            "reviews" -> {
                                openReviews()
                            }
                            "ipgActivation" -> {
                                openIpgActivation()
                            }
                            "completion" -> {
                                handleCompletion(uri.getQueryParameter("business"))
                            }
                        }
                    } else if (!uri.getQueryParameter("business").isNullOrBlank()) {
                        openBusinessDetails(uri.getQueryParameter("business"))
                    } else {
                        openProfile()
                    }
                }
                host == "chat" -> {
                    // The chat tab is selected first; then the first non-blank of request, dialog,
                    // business and type decides the action, so the remaining parameters are
                    // ignored once one matches.
                    this.activity?.selectBottomTab(MainActivity.TAB_CHAT)
                    if (!uri.getQueryParameter("request").isNullOrBlank()) {
                        EventBusPoster.displayRequestFragment(uri.getQueryParameter("request")!!)
                    } else if (!uri.getQueryParameter("dialog").isNullOrBlank()) {
                        // Opens the message screen directly for the given dialog id.
                        this.activity?.pushFragment(ChatMessageFragment.newInstance(uri.getQueryParameter("dialog")!!, 0, "")
                        )
                    } else if (!uri.getQueryParameter("business").isNullOrBlank()) {
                        EventBusPoster.findOrCreateDialog(uri.getQueryParameter("business")!!)
                    } else if (!uri.getQueryParameter("type").isNullOrBlank()) {
                        EventBusPoster.updateDialogListType(uri.getQueryParameter("type")!!)
                    }
                }
                host == "request" -> {
                    handleRequest(uri.getQueryParameter("service"))
                }
                host == "newRequest" -> {
                    handleRequest(null)
                }
                // ACTION_DIAL only fills the dialer with the number from the first path segment;
                // the user still has to place the call.
                host == "call" && uri.pathSegments.isNotEmpty() -> {
                    val callIntent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", uri.pathSegments[0], null)
                    )
                    this.activity?.startActivity(callIntent)
                }
                host == "pay" && uri.pathSegments.isNotEmpty() -> {
                    val ipgToken = uri.pathSegments[0]
                    val back = uri.getQueryParameter("back") ?: "1"
                    val clearForm = uri.getQueryParameter("clearForm") == "1"
                    if (clearForm) {
                        CartSharedPref.clear()
                    }
                    this.activity?.onPaymentResult(back.toIntOrNull() ?: 1, clearForm, ipgToken)
                }
            }
        } else if (isWebHost(uri) && uri.pathSegments.size > 0) {
            when (uri.pathSegments[0]) {
                "b" -> {
                    if (uri.pathSegments.size > 1) {
                        openBusinessPosts(uri.pathSegments[1])
                    }
                }
                "cat" -> {
                    if (uri.pathSegments.size > 1) {
                        // The category segment is treated as a service id, so this goes through a
                        // service request and HOME_WITH_SERVICE_ID.
                        openHomeWithService(uri.pathSegments[1], null, null)
                    }
                }
                "register" -> {
                    handleRegister(uri.getQueryParameter("type"))
                }
                "search" -> {
                    // Only business searches are handled. Here the service slug comes from the cat
                    // query, unlike the app-scheme business/list link, and lt and ln carry
                    // coordinates.
                    if (uri.getQueryParameter("type") == "business") {
                        val categorySlug = uri.getQueryParameter("kw")
                        val serviceSlug = uri.getQueryParameter("cat")
                        val lt = uri.getQueryParameter("lt")
                        val ln = uri.getQueryParameter("ln")
                        openSearch(categorySlug, serviceSlug, lt, ln)
                    }
                }
                "profile" -> {
                    // Expects /profile/{id}/{action}; only edit uses the id segment, to switch
                    // business, while the other actions ignore it.
                    if (uri.pathSegments.size > 2) {
                        when (uri.pathSegments[2]) {
                            "edit" -> {
                                openBusinessDetails(uri.pathSegments[1])
                            }
                            "reviews" -> {
                                openReviews()
                            }
                            "posts" -> {
                                openPosts()
                            }
                            "bookmarks" -> {
                                openBookmarks()
                            }
                            "add-post" -> {
                                openNewPost()
                            }
                        }
                    }
                }
                "chat" -> {
                    this.activity?.selectBottomTab(MainActivity.TAB_CHAT)
                }
                "posts" -> {
                    if (uri.pathSegments.size > 1) {
                        val postSlug = uri.pathSegments[1]
                        openPost(postSlug)
                    }
                }
                "login" -> {
                    openLogin()
                }
                "categories" -> {
                    activity.selectBottomTab(MainActivity.TAB_HOME)
                    activity.pushFragment(CategoryFragment())
                }
                "to" -> {
                    if (uri.pathSegments.size > 1) {
                        // Hands the segment to the view model; nothing in this class handles what
                        // comes back.
                        this.activity?.viewModel?.fetchDeeplink(uri.pathSegments[1])
                    }
                }
            }
        }
    }


    /**
     * Registers the observer once per activity. If the view model or LiveData is missing, it
     * returns before recording observedActivity, so a later link tries again. The activity is the
     * lifecycle owner, so the observation ends with that activity.
     */
    private fun observeServiceResult() {
        val activity = activity ?: return
        if (observedActivity === activity) return
        val liveData = activity.viewModel?.serviceRequestManager?.serviceEventLiveData ?: return
        observedActivity = activity
        liveData.observe(activity,
            Observer { jResGetServiceSingleEvent: SingleEvent<ApiResult<JResGetService?>?> ->
                val getServiceApiResult = jResGetServiceSingleEvent.getContentIfNotHandled()
                // Null content and any non-Success result are ignored, and nothing happens while
                // target is null.
                if (getServiceApiResult != null) {
                    if (getServiceApiResult is ApiResult.Success<*>) {
                        if (target != null) {
                            when (target!!) {
                                // Passes the loaded service object, not its id, to HomeFragment,
                                // along with the feedCallFrom stored when the request was made.
                                DeepLinkTarget.HOME_WITH_SERVICE_ID -> {
                                    val serviceId =
                                        (getServiceApiResult as ApiResult.Success<JResGetService?>).response?.result?.service
                                    this.activity?.pushFragment(
                                        HomeFragment.newInstance(
                                            null,
                                            serviceId,
                                            feedCallFrom,
                                            null,
                                            true
                                        )
                                    )
                                }
                                // The map screen gets only the service id in its arguments, or an
                                // empty string if the response has no service or id.
                                DeepLinkTarget.BUSINESS_ON_MAP_WITH_SERVICE_ID -> {
                                    val businessesOnMapFragment = BusinessesOnMapFragment()
                                    val argument = Bundle()
                                    val serviceId =
                                        (getServiceApiResult as ApiResult.Success<JResGetService?>).response?.result?.service?.id ?: ""
                                    argument.putString(
                                        "bundle_key_service_id",
                                        serviceId
                                    )
                                    businessesOnMapFragment.arguments = argument
                                    this.activity?.pushFragment(businessesOnMapFragment)
                                }
                                DeepLinkTarget.REQUEST_WITH_SERVICE_ID -> {
                                    val service =
                                        (getServiceApiResult as ApiResult.Success<JResGetService?>).response?.result?.service
                                    // The service can be null when the response lacks it; it is
                                    // passed on as is.
                                    this.activity?.openServiceFragment(service)
                                }
                            }
                        }
                    }
                }
            })
    }


    /**
     * slug wins over idSlug. A slug selects home and opens it directly, an idSlug needs a service
     * lookup first, and with neither only the home tab is selected. feedCallFrom is stored only on
     * the idSlug path, because the observer reads it later.
     */
    private fun openHomeWithService(idSlug: String?, slug: String?, feedCallFrom: String?) {
        if (!slug.isNullOrBlank()) {
            activity?.selectBottomTab(MainActivity.TAB_HOME)
            activity?.pushFragment(HomeFragment.newInstance(
                    slug,
                    null,
                    feedCallFrom,
                    null,
                    true
                )
            )
        } else if (!idSlug.isNullOrBlank()) {
            target = DeepLinkTarget.HOME_WITH_SERVICE_ID
            this.feedCallFrom = feedCallFrom
            activity?.viewModel?.requestService(idSlug)
        } else {
            activity?.selectBottomTab(MainActivity.TAB_HOME)
        }
    }

    /**
     * Opens home sorted by the key and value pair, storing feedCallFrom in the field before
     * passing it to the fragment.
     */
    private fun openFeed(sortByKey: String, sortByValue: String, feedCallFrom: String?) {
        this.feedCallFrom = feedCallFrom
        activity?.selectBottomTab(MainActivity.TAB_HOME)
        activity?.pushFragment(
            HomeFragment.newInstance(
                null,
                null,
                this.feedCallFrom,
                Pair(sortByKey, sortByValue),
                true
            )
        )
    }

    /**
     * Without a service id the map opens with no arguments and no tab change; with one, navigation
     * waits for the service result.
     */
    private fun openBusinessMap(idSlug: String?) {

        if (!idSlug.isNullOrBlank()) {
            target = DeepLinkTarget.BUSINESS_ON_MAP_WITH_SERVICE_ID
            activity?.viewModel?.requestService(idSlug)
        } else {
            activity?.pushFragment(BusinessesOnMapFragment())
        }
    }

    /**
     * Tab 4 is selected in every case. For type=business, a logged-in user gets
     * RegisterBusinessFragment(true) and anyone else gets RegisterMainFragment(0). For other
     * types, a logged-in user gets nothing pushed and others get RegisterMainFragment(1).
     */
    private fun handleRegister(type: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (!type.isNullOrBlank() && type == "business") {
            if (activity?.businessSession?.isUserLoggedIn == true) {
                activity?.pushFragment(RegisterBusinessFragment.newInstance(true))
                return
            }
            activity?.pushFragment(RegisterMainFragment.newInstance(0))
        } else {
            if (activity?.businessSession?.isUserLoggedIn == true) return
            activity?.pushFragment(RegisterMainFragment.newInstance(1))
        }
    }

    /**
     * Logged-out users only land on the profile tab.
     */
    private fun openInvite() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.pushFragment(InviteFragment())
        }
    }

    /**
     * The new-post screen is a bottom tab, so only the tab is selected.
     */
    private fun openNewPost() {
        activity?.selectBottomTab(MainActivity.TAB_CREATE_POST)
    }

    /**
     * Uses replaceFragment without changing tab, with an empty first argument and the slug second.
     */
    private fun openPost(postSlug: String) {
        activity?.replaceFragment(SinglePostFragment.newInstance("", postSlug))
    }

    private fun openLogin() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) return
        activity?.pushFragment(LoginFragment())
    }

    private fun openProfile() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
    }

    /**
     * For a logged-in user, validation is pushed before the activation screen, in that order.
     */
    private fun openIpgActivation() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
        activity?.pushFragment(BusinessValidationFragment())
        activity?.pushFragment(IpgActivationFragment.newInstance())
    }
    }

    private fun openPosts() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        // Needs both a logged-in user and hasBusinessChanged() returning true.
        if (activity?.businessSession?.isUserLoggedIn == true && activity?.businessSession?.hasBusinessChanged() == true) {
            activity?.pushFragment(MyPostsFragment.newInstance())
        }
    }

    private fun openMySells(status: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.replaceFragment(MySellsFragment.newInstance(status))
        }
    }

    /**
     * Pushes the sales list and then hands the detail to replaceFragment; a null id becomes an
     * empty string.
     */
    private fun openMySellInfo(requestId: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
        activity?.pushFragment(MySellsFragment.newInstance())
        activity?.replaceFragment(
            SellInfoFragment.newInstance(
                requestId ?: ""
            )
        )
    }
    }

    /**
     * When a logged-in user follows a link for a business other than the selected one, a
     * switch-business dialog is shown with a DeepLinkNavigation to the news list, and nothing else
     * happens. A missing selected business counts as an empty id, so any non-blank link id
     * triggers the dialog. Otherwise the profile tab opens and logged-in users get the news list.
     */
    private fun openNews(businessId: String?) {
        if (!businessId.isNullOrBlank() && activity?.businessSession?.isUserLoggedIn == true) {
            val selectedBusinessId: String =
                activity?.businessSession?.selectedBusiness?.id ?: ""
            if (selectedBusinessId != businessId) {
                activity?.showSwitchBusinessDialog(
                    DeepLinkNavigation(
                        MainActivity.TAB_PROFILE,
                        null,
                        NewsListFragment()
                    ), businessId
                )
                return
            }
        }
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.pushFragment(NewsListFragment())
        }
    }

    private fun openBookmarks() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.replaceFragment(BookmarkFragment())
        }
    }

    /**
     * Switching is done through an event-bus message; logged-out users or a blank id get only the
     * profile tab.
     */
    private fun openBusinessDetails(businessId: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            if (!businessId.isNullOrBlank()) {
                EventBusPoster.switchBusiness(businessId)
            }
        }
    }

    private fun openProfileEdit() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
        EventBusPoster.displayProfileEdit()
    }
    }

    /**
     * Posts the completion event only for a logged-in user and a non-blank id.
     */
    private fun handleCompletion(businessId: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            if (!businessId.isNullOrBlank()) {
                EventBusPoster.completeBusiness(businessId)
            }
        }
    }

    private fun openReviews() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.replaceFragment(ReviewTabsFragment.newInstance())
        }
    }

    /**
     * No tab change and no login check; a null id is passed as an empty string, and the first
     * argument is always empty.
     */
    private fun openBusinessPosts(businessId: String?) {
        activity?.replaceFragment(BusinessDetailFragment.newInstance("", businessId ?: ""))
    }

    private fun openBusinessValidation() {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
        activity?.pushFragment(BusinessValidationFragment())
    }
    }

    /**
     * Pushes the order history and then hands the order detail to replaceFragment; a null id
     * becomes an empty string.
     */
    private fun openOrder(orderId: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.pushFragment(OrderHistoryFragment.newInstance())
            activity?.replaceFragment(
                OrderInfoFragment.newInstance(
                    orderId ?: ""
                )
            )
        }
    }

    /**
     * type is passed through and may be null.
     */
    private fun openOrders(type: String?) {
        activity?.selectBottomTab(MainActivity.TAB_PROFILE)
        if (activity?.businessSession?.isUserLoggedIn == true) {
            activity?.replaceFragment(OrderHistoryFragment.newInstance(type))
        }
    }

    /**
     * Lowercases with Locale.ENGLISH so the check does not depend on the device locale, and a null
     * scheme never matches. The resource is compared as is, so it has to be lowercase to match at
     * all.
     */
    fun isWelvetoScheme(uri: Uri): Boolean {
        val sh = uri.scheme?.lowercase(Locale.ENGLISH)
        return sh == appContext.getString(R.string.dplnk_scheme)
    }

    /**
     * Same rule as isWelvetoScheme, applied to the host.
     */
    fun isWebHost(uri: Uri): Boolean {
        // A URI without a host gives null here and returns false.
        val sh = uri.host?.lowercase(Locale.ENGLISH)
        return sh == appContext.getString(R.string.dplnk_web_host)
    }

    /**
     * A slug defers to the observer through REQUEST_WITH_SERVICE_ID; without one, openRequest is
     * called at once.
     */
    private fun handleRequest(slug: String?) {
        if (!slug.isNullOrBlank()) {
            target = DeepLinkTarget.REQUEST_WITH_SERVICE_ID
            activity?.viewModel?.requestService(slug)
        } else {
            activity?.openRequest()
        }
    }


    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the history stack. Only
     * ActivityNotFoundException, thrown when no app can handle the URL, is caught, and it is only
     * logged.
     */
    private fun openExternalUrl(activity: Activity, urlLink: String) {
        try {
            val urlIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))
            urlIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            activity.startActivity(urlIntent)

        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Info icon on a blue background, a single button that dismisses the dialog, and cancelable.
     */
    private fun showInfoDialog(activity: Activity, message: String) {
        val dialog = ThemedDialog.Builder(activity).apply {
            setIcon(Icon(activity.getDynamicString(R.string.icon_info),
                ContextCompat.getColor(activity, R.color.background_blue)))
                setMessageText(message)
                setPositiveButton(
                    activity.getDynamicString(R.string.act_dialog_positive),
                    listener = { dialog, _ -> dialog.dismiss() }
                )
                setCancelable(true)
            }.create()
        if (activity != null && dialog != null) dialog.show()
    }

    /**
     * Null slugs become empty strings; the coordinate strings, possibly null, go to parseLatLng
     * and its result is passed as the location.
     */
    private fun openSearch(
        categorySlug: String?,
        serviceSlug: String?,
        ltStr: String?,
        lnStr: String?
    ) {
        val gpsLatLong = LatLng().parseLatLng(ltStr, lnStr)
        activity?.pushFragment(
            SearchFragment.create(
                1,
                categorySlug ?: "",
                serviceSlug ?: "",
                gpsLatLong
            )
        )
    }
}
