/*
 * Shows the profile tab, with the account's name, mobile number and avatar and rows that open
 * other screens. initViews wires every row and the account switcher and observes the user fetch.
 * onResume rebinds from cached session data, fetches the user again when logged in, and schedules
 * the showcase. A fetch result stores the user and business in the session before rebinding. A
 * SELECTED_BUSINESS_CHANGED event only rebinds.
 */
package ir.welveto.app.app.businessregister

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import ir.welveto.app.R
import ir.welveto.app.app.about.AboutUsFragment
import ir.welveto.app.app.accountselection.BusinessSelectionFragment
import ir.welveto.app.app.address.AddressListFragment
import ir.welveto.app.app.auth.login.LoginFragment
import ir.welveto.app.app.bankcard.TransactionListFragment
import ir.welveto.app.app.bookmark.BookmarkFragment
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessreview.ReviewTabsFragment
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.editbusiness.EditBusinessFragment
import ir.welveto.app.app.editbusiness.EditProfileFragment
import ir.welveto.app.app.events.business.sticky.ExportPostFragment
import ir.welveto.app.app.events.combo.SettingsFragment
import ir.welveto.app.app.events.news.NewsListFragment
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.app.events.social.SocialSelectionFragment
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.app.invite.InviteFragment
import ir.welveto.app.app.mysells.MySellsFragment
import ir.welveto.app.app.ordercart.OrderHistoryFragment
import androidx.lifecycle.Observer
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.viewmodel.AppRepository
import org.koin.android.ext.android.get

/**
 * Tab 4 root: shows the current account and opens the profile-side screens.
 */
class ProfileFragment : BaseFragment() {

    /**
     * Resolved from Koin when the fragment is constructed. This same instance holds the cached
     * user, the selected business and the login state that bindAccount reads.
     */
    private val userSession: AppRepository = get()

    override fun getLayoutId(): Int = R.layout.fragment_profile

    override fun getTitleRes(): Int = R.string.title_profile

    override fun getScreenNameRes(): Int = R.string.screen_profile

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Each row pushes a new instance of its screen on every tap.
        val rows = mapOf<Int, () -> BaseFragment>(
            R.id.btn_setting to { SettingsFragment.newInstance(null) },
            R.id.btn_news to { NewsListFragment() },
            R.id.btn_profile_wallet to { TransactionListFragment() },
            R.id.btn_profile_addresses to { AddressListFragment.newInstance() },
            R.id.btn_profile_my_posts to { MyPostsFragment.newInstance() },
            R.id.btn_profile_reviews to { ReviewTabsFragment.newInstance() },
            R.id.btn_profile_bookmarks to { BookmarkFragment() },
            R.id.btn_profile_orders to { OrderHistoryFragment.newInstance() },
            R.id.btn_profile_sells to { MySellsFragment.newInstance() },
            R.id.btn_profile_export to { ExportPostFragment.create() },
            R.id.btn_profile_social to { SocialSelectionFragment() },
            R.id.btn_profile_edit_business to { EditBusinessFragment() },
            R.id.btn_profile_edit_user to { EditProfileFragment.newInstance(false) },
            R.id.btn_profile_invite to { InviteFragment() },
            R.id.btn_profile_about to { AboutUsFragment() },
            R.id.btn_profile_login to { LoginFragment.newInstance(false) }
        )
        // Every id in the map must exist in the layout, or setting the listener fails on a null
        // view.
        rows.forEach { (id, screen) ->
            view.findViewById<View>(id).setSafeOnClickListener { push(screen()) }
        }
        view.findViewById<CardView>(R.id.cvg_change_account).setSafeOnClickListener {
            // Shown as a dialog through a new transaction with an empty tag; nothing happens while
            // fragmentManager is null.
            fragmentManager?.let { BusinessSelectionFragment().show(it.beginTransaction(), "") }
        }
        // the profile as the server has it now: the user and the active business
        userSession.singleUserEvent.observe(viewLifecycleOwner, Observer { event ->
            val result = (event.getContentIfNotHandled() as? ApiResult.Success)?.response?.result ?: return@Observer
            // Stored before rebinding, because bindAccount reads the user and business back from
            // the session.
            userSession.saveUser(result.user)
            // A result without a business leaves the selected business as it was.
            result.business?.let { userSession.setSelectedBusiness(it) }
            bindAccount()
        })
    }

    override fun onResume() {
        super.onResume()
        bindAccount()
        // Logged-out users get only the cached rebind. A fetched user is applied by the observer
        // set in initViews.
        if (userSession.isUserLoggedIn) userSession.fetchUser()
        pendingAction = Runnable {
            displayShowcase(ShowcaseProvider.ShowcaseScenario.PROFILE_FRAGMENT, onShowcaseDisplayed = {})
        }
        // The showcase appears one second after each resume.
        mainHandler.postDelayed(pendingAction!!, 1000L)
    }

    /**
     * The active business is shown, or the user's own one in user mode. Account rows show only when
     * logged in, the login row only when logged out.
     */
    private fun bindAccount() {
        // Returns when there is no view, for example when an event arrives after the view is gone.
        val view = view ?: return
        // Falls back to appHelper.business when the session has no selected business.
        val business = userSession.selectedBusiness ?: appHelper.business
        view.findViewById<MyTextView>(R.id.tv_profile_name).text = business?.name
        view.findViewById<MyTextView>(R.id.tv_profile_mobile).text = userSession.currentUser?.mobile
        // With no avatar hash the loader receives a null URL.
        ImageLoader.buildRequest(requireContext(), business?.avatar?.hash?.toMediaUrl())
            .into(view.findViewById<ImageView>(R.id.iv_profile_avatar))
        val account = view.findViewById<View>(R.id.profile_account_container)
        val login = view.findViewById<View>(R.id.btn_profile_login)
        if (userSession.isUserLoggedIn) {
            account.makeVisible()
            login.gone()
        } else {
            account.gone()
            login.makeVisible()
        }
        // Switching is offered only when the user has more than one business to pick from.
        val changeAccount = view.findViewById<CardView>(R.id.cvg_change_account)
        // A user with one business or none sees no switch card; with two or more it is shown.
        if (userSession.isUserLoggedIn && (userSession.currentUser?.businesses?.size ?: 0) > 1) {
            changeAccount.makeVisible()
        } else {
            changeAccount.gone()
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        // Only a change of selected business causes a rebind; other events go only to the base
        // class.
        if (event.type == MessageType.SELECTED_BUSINESS_CHANGED) bindAccount()
    }
}
