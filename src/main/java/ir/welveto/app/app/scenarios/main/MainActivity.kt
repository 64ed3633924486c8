/*
 * Hosts five tab stacks through a FragNavController and routes launching intents, deep links,
 * event-bus messages and back presses into them. The controller is built in onCreate, and every
 * navigation helper goes through it. The controller asks getRootFragment for each stack's root and
 * calls the two transaction callbacks after each change, which show or hide the bottom bar. Flags
 * set from outside (backBlocked, tabsReset, needsRefresh, cartRootStale) are stored here and read
 * later by onBackPressed, the reselect listener and switchToTab. The view model feeds badge counts
 * and resolved short links through LiveData observed in onCreate.
 */
package ir.welveto.app.app.scenarios.main

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import ir.welveto.app.R
import ir.welveto.app.api.business.switchBusiness
import ir.welveto.app.app.auth.login.LoginFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.cart.CartFragment
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment
import ir.welveto.app.app.chat.auth.target.ChatMainFragment
import ir.welveto.app.app.components.MyBottomNavigationView
import ir.welveto.app.app.components.PopupDialogFragment
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.createpost.CreatePostErrorFragment
import ir.welveto.app.app.editbusiness.EditProfileFragment
import ir.welveto.app.app.home.HomeFragment
import ir.welveto.app.app.paymentstatus.PaymentStatusFragment
import ir.welveto.app.app.scenarios.location.RegionRepositoryImpl
import ir.welveto.app.helpers.LocationDialogs
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.location.LocationListener
import ir.welveto.app.helpers.location.LocationTracker
import ir.welveto.app.models.JService
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.socket.JNotData
import ir.welveto.app.models.view.DeepLinkNavigation
import ir.welveto.app.models.view.Icon
import ir.welveto.app.models.view.LocalNotifData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.socket.SocketManager
import ir.welveto.app.util.addBadge
import ir.welveto.app.viewmodel.AppRepository
import org.koin.android.ext.android.inject

/**
 * The bottom-navigation host: one FragNav stack per tab. Tabs 1-4 start with a screen that
 * pushes the real one once the user is logged in.
 */
class MainActivity : BaseActivity(), FragNavController.RootFragmentListener, FragNavController.TransactionListener {

    /**
     * Assigned in onCreate, so calling any public navigation method before onCreate throws for an
     * uninitialized lateinit.
     */
    lateinit var fragNavController: FragNavController
    lateinit var viewModel: MainViewModel
    val businessSession: AppRepository by inject()
    private val deepLinkHandler: DeepLinkHandler by inject()

    /**
     * While true, onBackPressed does nothing; handleBackPress can still run directly, as it does
     * for POP_SINGLE.
     */
    private var backBlocked = false
    /**
     * When false, reselecting the current tab leaves its stack as it is instead of clearing it to
     * the root.
     */
    private var tabsReset = true
    /**
     * Works as a one-shot flag: the next switch to the home tab clears it.
     */
    private var needsRefresh = false
    // the cart tab's root follows the log in (getRootFragment); set when a log in or out asks the tabs to update
    private var cartRootStale = false
    /**
     * Both badges stay null until onCreate adds them, and showBadge returns early on null.
     */
    private var chatBadge: View? = null
    private var profileBadge: View? = null

    /**
     * Matches the five TAB_ constants, so the controller asks getRootFragment for indexes 0 to 4.
     */
    override val numberOfRootFragments: Int = 5

    /**
     * The cart root is chosen from the login state at the moment of the call: logged in gives
     * CartFragment, logged out gives the authentication screen carrying CartFragment's class name.
     * TAB_PROFILE and any other index give LoginFragment, whose flag is true only when the
     * intent's extra is the string "true".
     */
    override fun getRootFragment(index: Int): Fragment {
        return when (index) {
            TAB_HOME -> HomeFragment()
            TAB_CHAT -> ChatAuthenticationFragment.newInstance(ChatMainFragment::class.java.canonicalName ?: "")
            TAB_CART -> if (businessSession.isUserLoggedIn) CartFragment()
                else ChatAuthenticationFragment.newInstance(CartFragment::class.java.canonicalName ?: "")
            TAB_CREATE_POST -> CreatePostErrorFragment()
            else -> LoginFragment.newInstance(intent.getStringExtra(EXTRA_GO_TO_AUTHENTICATION) == true.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        // The controller is created and both listeners are attached before initialize, so the
        // first root already goes through getRootFragment and applyNavigationMode; passing
        // savedInstanceState lets initialize restore the stacks after recreation.
        fragNavController = FragNavController(supportFragmentManager, R.id.main_content)
        fragNavController.rootFragmentListener = this
        fragNavController.transactionListener = this
        fragNavController.initialize(TAB_HOME, savedInstanceState)

        val navigation = getNavigation()
        // The tapped item's position in the menu is the tab index, so the menu order must match
        // the TAB_ constants; returning true marks the item as selected.
        navigation.setOnNavigationItemSelectedListener { item ->
            switchToTab(navigation.menu.children.indexOf(item))
            true
        }
        navigation.setOnNavigationItemReselectedListener {
            if (tabsReset) fragNavController.clearStack()
        }
        // Badges are attached at the chat and profile tab positions.
        chatBadge = navigation.addBadge(TAB_CHAT)
        profileBadge = navigation.addBadge(TAB_PROFILE)
        // A null count becomes 0, which hides the badge.
        viewModel.unreadCount.observe(this, Observer { showBadge(chatBadge, it ?: 0) })
        viewModel.newsCount.observe(this, Observer { showBadge(profileBadge, it ?: 0) })
        // a short link (to/<hash>) comes back resolved from the server and is opened as any other link
        viewModel.deeplinkResult.observe(this, Observer { it?.result?.redirect?.let { link -> deepLinkHandler.openUrl(this, link) } })

        SocketManager.refreshSocket()
        viewModel.subscribeSocketEvents()
        // Runs only on a fresh start, so a recreated activity does not replay the launching
        // extras; later intents arrive through onNewIntent.
        if (savedInstanceState == null) handleExtras(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) handleExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        // Counts are reloaded each time the activity returns to the foreground.
        viewModel.loadUnreadCount()
        viewModel.loadNewsCount()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the stacks into the same bundle that initialize reads in onCreate.
        fragNavController.onSaveInstanceState(outState)
    }

    /**
     * The extras are the ones SplashActivity copies from the launching intent.
     */
    private fun handleExtras(intent: Intent) {
        val deepLink = intent.getStringExtra(EXTRA_DEEP_LINK_URI)
        // Only the first matching branch runs: a deep link wins over every flag, and edit profile
        // is reached only when no other flag is set.
        when {
            !deepLink.isNullOrBlank() -> deepLinkHandler.handleDeepLink(this, Uri.parse(deepLink))
            intent.getStringExtra(EXTRA_GO_TO_DIALOG_LIST) == true.toString() -> {
                val notif = viewModel.buildNotifFromExtras(intent.extras)
                val selectedId = businessSession.selectedBusiness?.id ?: ""
                // With no selected business, selectedId is empty, so any non-blank notification
                // business counts as different; for example, a notification for "b2" while "b1" is
                // selected asks to switch first.
                if (notif.businessId.isNotBlank() && businessSession.isUserLoggedIn && notif.businessId != selectedId) {
                    showSwitchBusinessDialog(DeepLinkNavigation(TAB_CHAT, notif), notif.businessId)
                } else {
                    openChat(notif.dialogId, notif.requestId)
                }
            }
            intent.getStringExtra(EXTRA_GO_TO_AUTHENTICATION) == true.toString() -> selectBottomTab(TAB_PROFILE)
            intent.getStringExtra(EXTRA_GO_TO_EDIT_PROFILE) == true.toString() -> {
                selectBottomTab(TAB_PROFILE)
                pushFragment(EditProfileFragment.newInstance(true))
            }
        }
    }

    private fun openChat(dialogId: String?, requestId: String?) {
        // The request id wins over the dialog id; if both are blank, the chat link carries no
        // query.
        val link = Uri.Builder().scheme(getString(R.string.dplnk_scheme)).authority("chat")
        if (!requestId.isNullOrBlank()) link.appendQueryParameter("request", requestId)
        else if (!dialogId.isNullOrBlank()) link.appendQueryParameter("dialog", dialogId)
        deepLinkHandler.handleDeepLink(this, link.build())
    }

    private fun showBadge(badge: View?, count: Int) {
        badge ?: return
        badge.findViewById<TextView>(R.id.number_badge_text)?.text = count.toString()
        // INVISIBLE keeps the badge's space in the layout while it is hidden.
        badge.visibility = if (count > 0) View.VISIBLE else View.INVISIBLE
    }

    fun getNavigation(): MyBottomNavigationView = findViewById(R.id.navigation)

    fun selectBottomTab(index: Int) {
        val navigation = getNavigation()
        // Setting selectedItemId fires the item-selected listener and so reaches switchToTab,
        // exactly as a tap does; selecting the tab already shown fires the reselect listener
        // instead.
        navigation.selectedItemId = navigation.menu.getItem(index).itemId
    }

    private fun switchToTab(index: Int) {
        fragNavController.switchTab(index)
        // The stack is rebuilt from getRootFragment only after switching to it, so the cart root
        // follows the current login state.
        if (index == TAB_CART && cartRootStale) {
            cartRootStale = false
            fragNavController.clearStack()
            fragNavController.replaceFragment(getRootFragment(TAB_CART))
        }
        if (index == TAB_HOME && needsRefresh) {
            needsRefresh = false
            // a root that a tabs reset made anew is not added yet, and loads its feed on its own
            (fragNavController.currentFrag?.takeIf { it.isAdded } as? SwipeRefreshLayout.OnRefreshListener)?.onRefresh()
        }
    }

    fun openMainTab() = selectBottomTab(TAB_HOME)

    /**
     * True only while the create-post tab is current.
     */
    fun isActiveTab(): Boolean = fragNavController.currentStackIndex == TAB_CREATE_POST

    fun pushFragment(fragment: Fragment, transaction: FragNavTransactionOptions? = null) {
        fragNavController.pushFragment(fragment, transaction)
    }

    fun replaceFragment(fragment: Fragment) {
        fragNavController.replaceFragment(fragment)
    }

    /**
     * Switches to [tabIndex] (the current tab when null) and pops back to the last fragment of
     * that class in its stack.
     */
    fun popToFragment(tabIndex: Int?, className: String) {
        if (tabIndex != null && tabIndex != fragNavController.currentStackIndex) selectBottomTab(tabIndex)
        popToClassName(className)
    }

    fun popToClassName(className: String) {
        val stack = fragNavController.currentStack ?: return
        // indexOfLast picks the topmost match: with five fragments and the match at index 1, three
        // are popped and the match ends on top. No match, or a match already on top, pops nothing.
        val index = stack.indexOfLast { it.javaClass.name == className }
        if (index >= 0 && index < stack.size - 1) fragNavController.popFragments(stack.size - 1 - index)
    }

    fun popBackTo(complete: String) = popToClassName(complete)

    /**
     * [mode] 0 lets the fragment container reach the bottom edge, any other value keeps it
     * above the bottom navigation.
     */
    fun resetContainer(mode: Int) {
        val container = findViewById<View>(R.id.main_content)
        val params = container.layoutParams as ViewGroup.MarginLayoutParams
        // The margin follows the navigation's measured height at the moment of the call.
        params.bottomMargin = if (mode == 0) 0 else getNavigation().height
        container.layoutParams = params
    }

    fun setBackBlocked(blocked: Boolean) {
        backBlocked = blocked
    }

    fun setTabsReset(reset: Boolean) {
        tabsReset = reset
    }

    fun setNeedsRefresh(refresh: Boolean) {
        needsRefresh = refresh
    }

    /**
     * Pops the top popup if one is open, else the top fragment of the current tab. At a tab root
     * it goes to the home tab, and from the home root it leaves the app.
     */
    fun handleBackPress(animated: Boolean = false) {
        when {
            getBackStack().size > 0 -> super.onBackPressed()
            !fragNavController.isRootFragment -> fragNavController.popFragment(
                if (animated) FragNavTransactionOptions.newBuilder().customAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out).build() else null)
            // Goes through the selection listener, so the home tab's needsRefresh is honoured on
            // the way.
            fragNavController.currentStackIndex != TAB_HOME -> selectBottomTab(TAB_HOME)
            else -> finish()
        }
    }

    override fun onBackPressed() {
        if (!backBlocked) handleBackPress()
    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) = applyNavigationMode(fragment)

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) = applyNavigationMode(fragment)

    private fun applyNavigationMode(fragment: Fragment?) {
        // Fragments that are not BaseFragment leave the bar as it is; View.GONE hides it and any
        // other mode shows it.
        val mode = (fragment as? BaseFragment)?.getNavigationMode() ?: return
        getNavigation().visibility = if (mode == View.GONE) View.GONE else View.VISIBLE
    }

    fun requestLocationPermission(callback: (LocationData) -> Unit) {
        LocationTracker(true, this, object : LocationListener {
            override fun onLocationResult(location: Location) {
                // Each location gets a new repository, and its observer is tied to this activity's
                // lifecycle; only non-null region data reaches the callback.
                val repository = RegionRepositoryImpl(application)
                repository.locationLiveData.observe(this@MainActivity, Observer { data -> if (data != null) callback(data) })
                repository.fetchRegionByLatLng(location.latitude, location.longitude, null)
            }

            override fun onLocationDisabled() = LocationDialogs.show(this@MainActivity)

            override fun onLocationUnavailable() = Unit

            override fun onPermissionDenied() = Unit

            override fun onLocationEnabled() = Unit
        }).checkPermissions()
    }

    fun openRequest() {
        pushFragment(BroadcastRequestFragment.newInstance())
    }

    fun openServiceFragment(service: JService?) {
        pushFragment(BroadcastRequestFragment.newInstance(service))
    }

    /**
     * A gateway payment comes back through the pay deep link: the purchase screens are left and
     * the payment status is shown.
     */
    fun onPaymentResult(back: Int, clearForm: Boolean, ipgToken: String) {
        // Clearing returns the tab to its root; otherwise the pop count is capped at stack size
        // minus one, so the root stays: back 5 on a stack of 3 pops 2.
        if (clearForm) fragNavController.clearStack()
        else if (back > 0 && !fragNavController.isRootFragment) fragNavController.popFragments(minOf(back, (fragNavController.currentStack?.size ?: 1) - 1))
        // The status screen is always pushed on top of whatever the previous step left.
        pushFragment(PaymentStatusFragment.newInstance(ipgToken))
    }

    /**
     * Asks to switch to [businessId]; on success the navigation's tab is selected and its
     * fragment, or its chat payload, is opened.
     */
    fun showSwitchBusinessDialog(navigation: DeepLinkNavigation, businessId: String) {
        ThemedDialog.Builder(this).apply {
            setIcon(Icon(resolveString(R.string.icon_info), ContextCompat.getColor(applicationContext, R.color.background_blue)))
            setTitle(resolveString(navigation.switchBusinessTitle))
            setMessageText(resolveString(navigation.switchBusinessMessage))
            // The dialog closes before the request; the error callback is empty, so a failed
            // switch leaves the tab and stack unchanged.
            setPositiveButton(resolveString(navigation.switchBusinessAction)) { dialog, _ ->
                dialog.dismiss()
                ApiContext(this@MainActivity).switchBusiness(businessId, { response ->
                    response.result?.business?.let { businessSession.setSelectedBusiness(it) }
                    selectBottomTab(navigation.tabIndex)
                    navigation.fragmentToPush?.let { pushFragment(it) }
                    (navigation.payload as? LocalNotifData)?.let { openChat(it.dialogId, it.requestId) }
                }, {})
            }
            setNegativeButton(resolveString(R.string.act_cancel)) { dialog, _ -> dialog.dismiss() }
            setCancelable(true)
        }.create()?.show()
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.POP_SINGLE -> handleBackPress()
            // Clears only the current tab's stack.
            MessageType.POP_TO_ROOT -> fragNavController.clearStack()
            // after the transactions already committed, so that a screen pushed just before is cleared too
            MessageType.RESET_TABS -> window.decorView.post { fragNavController.initialize(fragNavController.currentStackIndex, null) }
            MessageType.SHOW_NO_NETWORK -> setNoNetworkVisible(true)
            MessageType.DISPLAY_GUEST_ALERT_DIALOG -> selectBottomTab(TAB_PROFILE)
            MessageType.HIDE_NO_NETWORK -> setNoNetworkVisible(false)
            // The cart stack is rebuilt lazily, on the next switch to the cart tab.
            MessageType.UPDATE_BOTTOM_NAVIGATION -> cartRootStale = true
            MessageType.UPDATE_NEWS_D_BADGES -> {
                viewModel.loadUnreadCount()
                viewModel.loadNewsCount()
            }
            // Events whose input is not JNotData are ignored; a missing cancellable defaults to
            // true and missing slides to an empty list.
            MessageType.SHOW_POPUP_DIALOG -> (event.input as? JNotData)?.let {
                PopupDialogFragment.newInstance(it.cancellable ?: true, it.slides ?: ArrayList(), it.action, it.actionList)
                    .show(supportFragmentManager, PopupDialogFragment::class.java.simpleName)
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * These indexes equal menu item positions, since selectBottomTab reads
         * menu.getItem(index).
         */
        const val TAB_HOME = 0
        const val TAB_CHAT = 1
        const val TAB_CART = 2
        const val TAB_CREATE_POST = 3
        const val TAB_PROFILE = 4

        /**
         * Flag extras count as set only when their value is the string "true"; the deep link extra
         * holds a URI string parsed in handleExtras.
         */
        const val EXTRA_DEEP_LINK_URI = "bundle_key_deep_link_uri"
        const val EXTRA_GO_TO_DIALOG_LIST = "bundle_key_go_to_dialog_list"
        const val EXTRA_GO_TO_AUTHENTICATION = "bundle_key_go_to_authentication"
        const val EXTRA_GO_TO_EDIT_PROFILE = "bundle_key_go_to_edit_profile"
    }
}
