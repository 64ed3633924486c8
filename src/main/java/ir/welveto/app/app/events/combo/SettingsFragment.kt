/*
 * Builds a settings screen from a menu list that SettingsViewModel loads, adding one row per entry
 * to a LinearLayout according to the entry's type, with a divider after each row. The same
 * fragment is used for nested levels: a "parent" row pushes a new instance carrying that entry's
 * key, and that instance renders only the children that findChildSettings returns for the key. Row
 * actions go through the view model. Integer saves report back through stringLiveData, logout
 * through logoutResult, and business switching through businessResultLive. Each of these has its
 * own observer, and those observers hide the progress overlays and move between screens. A
 * language change stores the new code and refreshes the location, and the location observer then
 * sends the app to the splash flow.
 */
package ir.welveto.app.app.events.combo

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.components.MyPopup
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.SettingItemView
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity as MyActivity
import ir.welveto.app.app.base.SettingSelectionFragment
import ir.welveto.app.app.activesessions.ActiveSessionFragment
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.businessregister.ProfileFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.helpers.NightModeHelper.NightMode
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JSetting
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.lang.JLang
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.coroutines.delay
import org.koin.android.ext.android.get

/**
 * Implements the picker listener so that the language picker opened by showLanguageDialog reports
 * its choice back through onItemSelected.
 */
class SettingsFragment : BaseFragment(), PickerDialog.OnPickerItemSelectListener {

    companion object {
        private const val BUNDLE_KEY_PARENT = "bundle_parent_key"
        /**
         * A null or blank key opens the root menu, and any other key opens the child list of that
         * entry. The key is passed through fragment arguments, so getParentKey reads the same
         * value after the fragment is recreated.
         */
        fun newInstance(key: String?): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putString(BUNDLE_KEY_PARENT, key)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to this fragment instance, so each nested settings screen gets its own view model and
     * its own copy of settingsMenu.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }

    override fun getLayoutId(): Int = R.layout.fragment_settings
    override fun getScreenNameRes() = R.string.screen_settings
    override fun getTitleRes() = R.string.title_settings
    override fun getStatusBarColor() =
        ContextCompat.getColor(context!!, R.color.background_orange)


    override fun initViews(view: View, savedInstanceState: Bundle?) {

        // Paints the nav bar with the same color that getStatusBarColor returns, so both bars
        // match.
        requireView().findViewById<ConstraintLayout>(ResourceIds.simple_nav_bar_layout_container)
            .setBackgroundColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.background_orange
                )
            )

        bindEmptyIcon()
        observeSettings()
        observeBusinessResult()
        observeSettingChanges()
        observeLogOut()
        observeLocation()
        // The load starts only after every observer is registered, so the Loading state already
        // shows the progress layout.
        viewModel.loadSettings()
    }


    /**
     * Every create*Row builder makes a full-width, wrap-height SettingItemView, and the builders
     * differ only in the setup call and the click action.
     */
    private fun createLanguageRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupChangeLanguage(menu, View.OnClickListener {
                showLanguageDialog()
            })
        }

    private fun createActiveSessionsRow(menu: JSetting) =
            SettingItemView(context!!).apply {
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setupActiveSessions(menu, View.OnClickListener {
                    push(ActiveSessionFragment())
                })
            }

    private fun createLogoutRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupLogout(menu, View.OnClickListener {
                showLogoutDialog()
            })
        }

    private fun createParentRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupParent(menu, View.OnClickListener {
                // The pushed screen loads the whole menu again and uses this entry's key to pick
                // the children it renders.
                push(newInstance(menu.key))
            })
        }

    private fun createCheckRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupCheck(menu, CompoundButton.OnCheckedChangeListener { _, isChecked ->
                viewModel.saveIntSetting(menu.key, if (isChecked) 1 else 0)
                // For the theme key, the night mode is applied and stored right away, and the app
                // then goes to the splash flow. This happens without waiting for the save result.
                if (menu.key == "theme") {
                    NightModeHelper.instance.applyNightMode(if (isChecked) NightMode.NIGHT else NightMode.DAY)
                    NightModeHelper.instance.setNightMode(if (isChecked) NightMode.NIGHT else NightMode.DAY)
                    EventBusPoster.goToSplash()
                }
            })
        }

    private fun createComboRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupCombo(menu, View.OnClickListener { v ->
                menu.values?.let {
                    // A null values list skips the let block, and an empty list returns here, so
                    // in both cases no popup opens.
                    if (it.isEmpty()) return@OnClickListener
                    // Opens SettingSelectionFragment for this entry in a popup attached to the
                    // activity's main content layout.
                    MyPopup.show(
                        (activity as MyActivity),
                        SettingSelectionFragment.newInstance(menu),
                        (activity as MyActivity).supportFragmentManager,
                        (activity as MyActivity).findViewById<ConstraintLayout>(ResourceIds.main_content),
                        0.1f,
                        0.6f,
                        0.8f
                    )
                }
            })
        }

    private fun createDisableBusinessRow(menu: JSetting) =
        SettingItemView(context!!).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setupDisableBusiness(menu, View.OnClickListener {
                val content = SpannableString("${getLocalizedString(R.string.msg_disable_business_description_1)} ${appHelper.selectedBusiness?.name} ${getLocalizedString(R.string.msg_disable_business_description_2)}").apply {
                    // The name starts right after the first description text and its space, so
                    // the red span covers the name even if that text also contains it. With no
                    // business name the span is empty. Example: "Disable Shop now"
                    // with name "Shop" gives start 8 and end 12.
                    val start = getLocalizedString(R.string.msg_disable_business_description_1).length + 1
                    setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(this@SettingsFragment.context!!, R.color.text_red)),
                            start,
                            (appHelper.selectedBusiness?.name?.length ?: 0) + start,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // The positive button asks the view model to switch from the selected business
                // using both ids and records the removal in analytics. The outcome arrives in
                // observeBusinessResult.
                ThemedDialog.Builder(this@SettingsFragment.context!!).apply {
                    setIcon(Icon(getLocalizedString(R.string.icon_warning), ContextCompat.getColor(this@SettingsFragment.context!!, R.color.background_yellow)))
                    setTitle(getLocalizedString(R.string.title_disable_business))
                    setMessage(content)
                    setPositiveButton(getLocalizedString(R.string.act_accept_secondary), null, { dialog, _ ->

                        viewModel.switchBusiness(appHelper.selectedBusiness?.id!!, appHelper.business?.id!!)
                        get<AnalyticsTracker>().trackRemoveBusiness()
                        dialog.dismiss()

                    })
                    // Cancel and outside taps only dismiss the dialog, and nothing is saved.
                    setNegativeButton(getLocalizedString(R.string.act_cancel_secondary), { dialog, _ -> dialog.dismiss() })
                    setCancelable(true)
                }
                        .create()
                        .also {
                            it?.show()
                        }
            }
            )
        }


    /**
     * A 0.7dp line placed after every rendered row, inset 50dp from the start edge.
     */
    private fun createDividerView() = View(context).apply {
        setBackgroundColor(getColor(this@SettingsFragment.context!!, R.color.line_grayLight_grayDark))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(0.7)
        ).apply {
            marginStart = dpToPx(50)
        }
    }

    /**
     * Returns null when the fragment has no arguments or was created with a null key, and
     * observeSettings treats both as the root menu.
     */
    private fun getParentKey() = arguments?.getString(BUNDLE_KEY_PARENT)


    /**
     *  Bind Views
     */

    private fun bindEmptyIcon() {
        // Sets the icon inside empty_view_icon, which observeSettings makes visible when the
        // loaded menu is null or empty.
        requireView().findViewById<MyIconTextView>(ResourceIds.empty_view_icon).text =
            getLocalizedString(R.string.icon_setting)
    }

    /**
     *  Setup LiveData Observers
     */

    private fun observeSettings() {
        // Loading shows the full-screen progress, and Error only hides it again. Success also
        // hides it, after it has either rendered rows or shown the empty page.
        viewModel.settingsRepository?.settingsLiveData
            ?.observe(this, Observer { result ->
                when {
                    result is ApiResult.Loading -> {
                        /**Show Progress Bar*/
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).makeVisible()
                    }
                    result is ApiResult.Success -> {
                        /**Render UI*/
                        val list = result.response.result?.menu
                        if (list != null && list.isNotEmpty()) {
                            // Clearing first means each reload, including the one after a combo
                            // save, replaces the stored menu instead of appending to it. The full
                            // tree is kept so findSettingType can search it later.
                            viewModel.settingsMenu.clear()
                            viewModel.settingsMenu.addAll(list)
                            if (getParentKey().isNullOrBlank()) {
                                renderSettings(list)
                            } else {
                                // If no children are found for the parent key, the screen calls
                                // pop() instead of rendering.
                                viewModel.findChildSettings(list, getParentKey()!!)?.let {
                                    renderSettings(it)
                                } ?: kotlin.run { pop() }
                            }
                        } else {
                            requireView().findViewById<ConstraintLayout>(ResourceIds.empty_page_container).makeVisible()
                        }
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).gone()
                    }
                    result is ApiResult.Error -> {

                        /**
                         *  Hide Loading Progress
                         */
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container).gone()
                    }
                }
            })
    }

    private fun observeSettingChanges() {
        // Handles the result of saveIntSetting. The response tag (on Success) or the error tag (on
        // Error) is the setting key, and findSettingType maps that key to its type within
        // settingsMenu.
        viewModel.settingsRepository?.stringLiveData
            ?.observe(this, Observer { result ->
                when {
                    result is ApiResult.Loading -> {
                        /**Show Progress Bar*/
                        requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).makeVisible()
                    }
                    result is ApiResult.Success -> {
                        /**find setting type and then perform actions*/
                        when (if (result.response.tag != null) viewModel.findSettingType(
                            viewModel.settingsMenu,
                            result.response.tag!!
                        ) else null) {
                            "combo" -> {
                                viewModel.loadSettings()
                            }
                        }
                        requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                    }
                    result is ApiResult.Error -> {

                        /**
                         *  Revert the switch of a failed check setting
                         */
                        when (if (result.tag != null) viewModel.findSettingType(
                            viewModel.settingsMenu,
                            result.tag!!
                        ) else null) {

                            "check" -> {
                                // Finds the switch inside the menu layout by a view tag equal to
                                // the setting key. For this to work, the check row's switch must
                                // carry that key as its tag.
                                requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                                    .findViewWithTag<SwitchCompat>(result.tag).apply {
                                        viewModel.disabled = true
                                        // Example: a switch the user turned on (true) is set back
                                        // to false when the save fails.
                                        isChecked = !isChecked
                                        viewModel.disabled = false
                                    }
                            }
                        }


                        /**
                         *  Hide Loading Progress
                         */
                        requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                    }
                }
            })
    }


    private fun observeLogOut() {
        // A true value runs the local logout steps: analytics, clearing the session and business
        // flags, resetting settings and refreshing the bottom navigation, tabs and news badges. A
        // false value only hides the overlay that showLogoutDialog displayed.
        viewModel.logoutResult?.observe(this, Observer {
            if (it) {
                /**
                 *  LogOut
                 */
                (get<AnalyticsTracker>()).trackLogout()
                appHelper.sessionCleared = true
                appHelper.setBusinessCleared(true)
                viewModel.resetSettings()
                EventBusPoster.updateBottomNavigation()
                EventBusPoster.resetTabs()
                EventBusPoster.updateNewsBadges()
                // Hide the progress and leave the screen after a short delay
                lifecycleScope.launchWhenStarted {
                    delay(1000)
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                    pop()
                }
            } else {
                requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
            }
        })
    }


    private fun observeLocation() {
        // Runs on every emission, null included, and always ends by going to the splash flow. The
        // user location is stored only when both city and region are present.
        viewModel.locationLoader?.locationLiveData
            ?.observe(this, Observer<LocationData?> { locationData ->
                if (locationData != null) {
                    if (locationData.city != null && locationData.region != null) {
                        // The region point is read with longitude at index 0 and latitude at index
                        // 1. Example: a point of [51.4, 35.7] gives LatLng(35.7, 51.4), and a
                        // missing point gives 0.0 for both.
                        get<MySharedPref>().putUserLocation(
                            locationData.city,
                            locationData.region,
                            LatLng(
                                locationData.region!!.point?.get(1) ?: 0.00,
                                locationData.region!!.point?.get(0) ?: 0.00
                            )
                        )
                    }
                }
                EventBusPoster.goToSplash()
            })
    }

    private fun observeBusinessResult() {
        // Handles the switchBusiness call started from the disable-business dialog.
        viewModel.businessRepository?.businessResultLive
            ?.observe(this, Observer { result ->
                when {
                    result is ApiResult.Loading -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                            .makeVisible()
                    }
                    result is ApiResult.Success -> {
                        (activity as MainActivity).popToFragment(MainActivity.TAB_PROFILE, ProfileFragment().javaClass.name)
                        activity?.applicationContext?.let {
                            NotificationHelper.instance.cancelAll(it.applicationContext)
                        }

                    }
                    result is ApiResult.Error -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
                        // The error message is shown in a snackbar after the overlay is hidden.
                        showSnackbar(result.message)
                    }
                }
            })
    }

    /**
     * Show Dialogs
     */

    private fun showLogoutDialog() {
        // Without an attached activity no dialog is shown. The activity supplies the strings, the
        // colors and the progress overlay.
        activity?.let {
            // One listener serves both buttons. It always dismisses first, and only the positive
            // button shows the progress and logs out.
            val listener: (DialogInterface, Int) -> Unit = { dialog, which ->
                dialog.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    it.findViewById<ConstraintLayout>(
                        ResourceIds.transparent_progress_layout_container)
                            .makeVisible()
                    viewModel.logout()
                }
            }
            // Both buttons share the listener above, and cancelling by tapping outside the dialog
            // dismisses it without logging out.
            ThemedDialog.Builder(it).apply {
                setIcon(
                    Icon(
                        getDynamicString(it, R.string.icon_exit),
                        ContextCompat.getColor(it.applicationContext, R.color.background_yellow)
                    )
                )
                setTitle(getDynamicString(it, R.string.logout_dialog_title))
                setMessageText(getDynamicString(it, R.string.logout_dialog_message))
                setPositiveButton(
                    getDynamicString(it, R.string.act_exit),
                    null,
                    listener
                )
                setNegativeButton(
                    getDynamicString(it, R.string.act_cancel),
                    listener
                )
                setCancelable(true)
            }.create()?.show()
        }
    }

    private fun showLanguageDialog() {

        /**
         * show registered languages
         */

        val availableLanguageList =
            get<AppConfigSharedPref>().availableLanguageList.map {
                // Each picker item uses the language code as its id, which onItemSelected later
                // passes to changeLanguage.
                JPicker("${it.code}", it.name)
            }.toCollection(ArrayList())

        activity?.let { activity ->
            activity.supportFragmentManager?.let { fm ->
                PickerDialog.newInstance(
                    getLocalizedString(R.string.msg_select_language),
                    availableLanguageList
                ).also {
                    // Registering this fragment routes the picked item to onItemSelected.
                    it.listener = this
                }.show(fm.beginTransaction(), "")
            }
        }
    }

    /**
     * Stores the new code and replaces the cached language data with a blank object. The location
     * refresh that follows produces an emission in observeLocation, and that observer sends the
     * app to the splash flow.
     */
    private fun changeLanguage(languageCode: String) {

        /**Change Selected Language*/
        get<AppConfigSharedPref>().apply {
            selectedLanguageCode = languageCode
            languageData = JLang.generateBlankObject()
        }

        viewModel.refreshLocation()


    }

    /**
     * The tag is ignored because the language picker is the only picker this screen opens.
     */
    override fun onItemSelected(selectedItem: JPicker, tag: String?) {
        changeLanguage(selectedItem.id)
    }

    /**
     * Handles the message that carries a combo choice. Other event types are left to the base
     * class, which is called first.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {

            MessageType.SETTING_COMBO_ITEM_SELECTED -> {
                /**save selected combo setting*/
                (event.input as Pair<String, Int>).let {
                    viewModel.saveIntSetting(it.first, it.second)
                }
                // The sticky event is removed once it has been handled, so the choice is saved
                // only once.
                removeSticky(event)
            }
            else -> {}
        }
    }

    /**
     * Render UI
     */
    private fun renderSettings(menu: ArrayList<JSetting>) {

        // An empty list returns before the layout is cleared, so any rows already on screen stay
        // in place.
        if (menu.isEmpty()) return

        // Clearing first keeps a re-render after a reload from adding a second copy of every row.
        requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu).removeAllViews()

        menu.forEach {
            // Each known type adds its row followed by a divider. An entry with an unknown type
            // adds neither.
            when (it.type) {

                "logout" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createLogoutRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createDividerView())
                }

                "parent" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createParentRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createDividerView())
                }
                "check" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createCheckRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createDividerView())
                }
                "combo" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createComboRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                        .addView(createDividerView())
                }
                "disableBusiness" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createDisableBusinessRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createDividerView())
                }

                "changeLanguage" -> {
                    /**Don't Show Change Language option if there is no Languages */
                    val availableLanguageList =
                        get<AppConfigSharedPref>().availableLanguageList
                    // The language row and its divider are left out when no languages are
                    // configured, so the picker never opens with an empty list.
                    if (availableLanguageList != null && availableLanguageList.isNotEmpty()) {
                        requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createLanguageRow(it))
                        requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createDividerView())
                    }
                }

                "activeSessions" -> {
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createActiveSessionsRow(it))
                    requireView().findViewById<LinearLayout>(ResourceIds.cvg_setting_menu)
                            .addView(createDividerView())
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        setView(null)
    }
}
