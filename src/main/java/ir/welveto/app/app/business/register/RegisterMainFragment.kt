/*
 * Hosts a two-page registration screen in which a tab strip is bound to a view pager holding a
 * business form at index 0 and a user form at index 1. newInstance stores the starting tab in the
 * arguments, and initViews reads it back before setupViews wires the adapter, the tab listener and
 * the custom tab labels. The mobile and alias fields let the user page store typed values and
 * restore them later. Before the login link replaces this screen with the login screen, it checks
 * the business page for any entered data and asks for confirmation if there is some.
 */
package ir.welveto.app.app.business.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.TabsPagerAdapter
import ir.welveto.app.app.auth.login.LoginFragment
import ir.welveto.app.helpers.ValidationType
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.hideSoftInput
import kotlinx.android.synthetic.main.fragment_register_business.*
import kotlinx.android.synthetic.main.fragment_register_main.*

class RegisterMainFragment : BaseFragment() {

    // Only setupViews assigns it, so it stays null until initViews has run.
    var pagerAdapter: TabsPagerAdapter? = null
        private set
    // Kept so that createPages reuses the same business page and the login link can inspect its
    // fields.
    private var businessFragment: RegisterBusinessFragment? = null

    // Written by the user page's text watchers and read back when that page becomes visible again.
    var mobile: String? = null
    var alias: String? = null

    // Pager index of the first page to show; 0 is the business page and 1 is the user page.
    private var selectedTab: Int = 1

    // Selecting a tab styles it through the adapter and hides the keyboard, and unselecting clears
    // its background, so only the current tab looks highlighted.
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val index = tab.position
            pagerAdapter?.styleSelectedTab(register_tab_layout, index)
            register_tab_layout?.hideSoftInput()
        }
        override fun onTabReselected(tab: TabLayout.Tab) {}
        override fun onTabUnselected(tab: TabLayout.Tab) {
            pagerAdapter?.clearTabBackground(register_tab_layout, tab.position)
        }
    }

    companion object {

        fun newInstance(selectedTab: Int): RegisterMainFragment {
            val registerMainFragment = RegisterMainFragment()
            // The key must match the one read in initViews.
            registerMainFragment.arguments = Bundle().apply { putInt("bundle_key_int", selectedTab) }
            return registerMainFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setView(null)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_register_main

    override fun onDestroyView() {
        super.onDestroyView()
        register_view_pager.removeAllViews()
    }

    override fun getTitleRes(): Int =
        R.string.act_register

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Bundle.getInt returns 0 for a missing key, so the fallback of 1 applies only when there
        // are no arguments at all.
        selectedTab = arguments?.getInt("bundle_key_int") ?: 1
        setupViews()
    }

    private fun createPages(): MutableList<BaseFragment> {
        val fragments = mutableListOf<BaseFragment>()
        if (businessFragment == null)
            businessFragment = RegisterBusinessFragment.newInstance(false)
        // The list order fixes the tab indices that setupTabs and selectedTab rely on: business
        // first, user second.
        fragments.add(businessFragment!!)
        fragments.add(RegisterUserFragment())
        return fragments
    }

    private fun setupTabs() {
        // Each tab gets a TextView label with localized text and the regular font; context!!
        // requires the fragment to be attached.
        val businessTabView = LayoutInflater.from(context).inflate(R.layout.item_tab_general, null) as TextView
        businessTabView.text = getLocalizedString(R.string.register_business_title)
        businessTabView.typeface = FontCache.loadRegular(context!!)
        register_tab_layout.getTabAt(0)?.setCustomView(businessTabView)
        val userTabView = LayoutInflater.from(context).inflate(R.layout.item_tab_general, null) as TextView
        userTabView.text = getLocalizedString(R.string.register_user_title)
        userTabView.typeface = FontCache.loadRegular(context!!)
        register_tab_layout.getTabAt(1)?.setCustomView(userTabView)
    }

    private fun setupViews() {
        // The tabs are created only once the adapter is set a few lines below, so setupTabs must
        // run after that, or getTabAt would return null and the labels would be skipped silently.
        register_tab_layout.setupWithViewPager(register_view_pager)
        val manager = childFragmentManager
        val fragments = createPages()
        pagerAdapter = TabsPagerAdapter(manager, fragments)
        register_view_pager.adapter = pagerAdapter
        register_tab_layout.addOnTabSelectedListener(tabListener)
        setupTabs()
        // The pager already shows page 0, so setting currentItem to 0 would fire no selection and
        // the listener would never style the tab; it is styled directly here. Any other index
        // moves the pager, and the listener then styles that tab.
        if (selectedTab == 0)
            pagerAdapter?.styleSelectedTab(register_tab_layout, selectedTab)
        else
            register_view_pager.currentItem = selectedTab

        tv_login.setOnClickListener {
            activity?.let {
                // true when anything was already entered on the business page
                val anyEntered = businessFragment!!.validateEditText(businessFragment!!.et_alias, 3, showError = false) or
                        // `or` evaluates both sides, so every check runs even after one returns
                        // true, and showError = false keeps the fields from displaying errors
                        // during this check.
                        businessFragment!!.validateEditText(businessFragment!!.et_mobile, type = ValidationType.PHONE, showError = false) or
                        businessFragment!!.validateEditText(businessFragment!!.et_business_name, 3, showError = false) or
                        businessFragment!!.checkLocationSelected(false) or
                        businessFragment!!.checkBusinessFields(false)
                if (anyEntered) {
                    // Warns that the entered input will be lost; the positive button goes to
                    // login, and the negative button only closes the dialog.
                    val builder = ThemedDialog.Builder(it)
                    builder.setIcon(Icon(getLocalizedString(R.string.icon_warning), ContextCompat.getColor(it, R.color.background_yellow)))
                    builder.setTitle(getLocalizedString(R.string.login_redirect_alert_msg_input_clear_title))
                    builder.setMessageText(getLocalizedString(R.string.login_redirect_alert_msg_input_clear_message))
                    builder.setPositiveButton(getLocalizedString(R.string.act_login)) { dialog, which ->
                        replace(LoginFragment())
                        dialog.dismiss()
                    }
                    builder.setNegativeButton(getLocalizedString(R.string.act_cancel)) { dialog, _ -> dialog.dismiss() }
                    builder.setCancelable(true)
                    val dialog = builder.create()
                    // create may return null, so the dialog is shown through a safe call.
                    dialog?.show()
                } else
                    replace(LoginFragment())
            }
        }
    }
}
