/*
 * Shows the create-post fallback screen, which either forwards straight to CreatePostFragment or
 * offers buttons to switch business, register one, or post without one. onStart and
 * SELECTED_BUSINESS_CHANGED events decide whether to forward. resetShowcase drives
 * updateBusinessButtons, which picks the texts and visible buttons from the current user's
 * business count. Button taps hand off to MainActivity tab switching, a business selection dialog
 * or RegisterBusinessFragment. Every view lookup goes through requireView(), so
 * updateBusinessButtons may run only while the view exists.
 */
package ir.welveto.app.app.createpost

import android.os.Bundle
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.accountselection.BusinessSelectionFragment
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.business.register.RegisterBusinessFragment
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyProgressButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.util.fromHtml
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import ir.welveto.app.viewmodel.AppRepository
import org.koin.android.ext.android.get

class CreatePostErrorFragment : BaseFragment() {
    /**
     * Resolved from Koin when the fragment is constructed. It supplies the login state, the
     * current user and the business-changed check used below.
     */
    private var userSession: AppRepository = get()

    override fun getLayoutId(): Int = R.layout.fragment_create_post_error

    override fun getTitleRes(): Int = R.string.title_create_post

    override fun getNavigationMode(): Int = View.VISIBLE

    /**
     * Left empty; the buttons are set up later, when resetShowcase calls updateBusinessButtons.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * Picks one of two layouts by business count: more than one shows the switch button and hides
     * the create button, and any other count does the reverse. It then wires the click handlers on
     * all three buttons.
     */
    private fun updateBusinessButtons() {
        val backText =
            requireView().findViewById<MyIconTextView>(ResourceIds.simple_nav_bar_back_text)
        // INVISIBLE rather than gone keeps the back text's space in the nav bar layout.
        backText.setVisibility(View.INVISIBLE)
        val businesses = userSession.currentUser?.businesses
        // A missing user or business list counts as 1, so null, 0 and 1 all take the else branch,
        // while 2 businesses give the switch layout.
        val businessCount = businesses?.count() ?: 1
        when {
            businessCount > 1 -> {
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_switch_business)
                    .makeVisible()
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_business)
                    .gone()
                requireView().findViewById<MyTextView>(ResourceIds.tv_message_title)
                    .text = getLocalizedString(R.string.create_post_error_act_business_description).fromHtml()
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_switch_business)
                    .setText(getLocalizedString(R.string.create_post_error_act_Business_actionCreateBusiness))
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_post_c2c)
                    .setText(getLocalizedString(R.string.create_post_error_act_business_actionPoster))
            }
            else -> {
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_switch_business)
                    .gone()
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_business)
                    .makeVisible()
                requireView().findViewById<MyTextView>(ResourceIds.tv_message_title)
                    .text =
                    getLocalizedString(R.string.create_post_error_act_no_business_description).fromHtml()
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_business)
                    .setText(getLocalizedString(R.string.create_post_error_act_noBusiness_actionCreateBusiness))
                requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_post_c2c)
                    .setText(getLocalizedString(R.string.create_post_error_act_no_business_actionPoster))
            }
        }


        // Listeners are set on both business buttons whichever branch ran; the one made gone
        // cannot be tapped.
        requireView().findViewById<MyProgressButton>(ResourceIds.btn_switch_business)
            .setSafeOnClickListener { _ ->
                showBusinessDialog()
            }

        requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_business)
            .setSafeOnClickListener { _ ->
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_PROFILE)
                push(RegisterBusinessFragment.newInstance(true) {
                    it.pop()
                    (it.activity as MainActivity).selectBottomTab(MainActivity.TAB_CREATE_POST)
                })
            }

        // Posting without a business skips the business checks and pushes CreatePostFragment
        // directly.
        requireView().findViewById<MyProgressButton>(ResourceIds.btn_create_post_c2c)
            .setSafeOnClickListener { v ->
                (activity as MainActivity).setTabsReset(false)
                (activity as MainActivity).pushFragment(CreatePostFragment())
            }
    }

    private fun showBusinessDialog() {
        // When the fragment is detached, fragmentManager is null and no dialog is shown; otherwise
        // the dialog is shown with an empty tag.
        fragmentManager?.let {
            val businessSelectionDialog = BusinessSelectionFragment()
            businessSelectionDialog.show(it.beginTransaction(), "")
        }
    }

    override fun onStart() {
        super.onStart()

        // Only the first matching branch runs. A logged-out user goes to authentication with this
        // class's name, or an empty string if canonicalName is null, so only logged-in users reach
        // the pending-post and business-changed checks.
        when {
            !userSession.isUserLoggedIn -> {
                (activity as MainActivity).pushFragment(
                    ChatAuthenticationFragment.newInstance(
                        CreatePostErrorFragment::class.java.canonicalName ?: ""
                    )
                )
            }
            appHelper.hasPendingCreatePost() -> {
                // The flag is cleared before pushing, so a later onStart does not push
                // CreatePostFragment again for the same pending request.
                appHelper.setPendingCreatePost(false)
                (activity as MainActivity).pushFragment(CreatePostFragment())
            }
            userSession.hasBusinessChanged() -> {
                (activity as MainActivity).pushFragment(CreatePostFragment())
            }
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SELECTED_BUSINESS_CHANGED -> {
                // Forwards only when hasBusinessChanged agrees, matching the last branch of
                // onStart.
                if (userSession.hasBusinessChanged()) {
                    (activity as MainActivity).pushFragment(CreatePostFragment())
                }
            }
            MessageType.BUSINESS_CREATED -> {
                // A newly created business triggers these four broadcasts in this order; this
                // fragment pushes nothing itself for it.
                EventBusPoster.selectedBusinessChanged()
                EventBusPoster.updateBottomNavigation()
                EventBusPoster.resetTabs()
                EventBusPoster.updateNewsBadges()
            }
            else -> {}
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Rebuilds the button layout after the base reset so that it reflects the current business
        // count.
        updateBusinessButtons()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
