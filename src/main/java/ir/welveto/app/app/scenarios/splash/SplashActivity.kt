/*
 * A splash screen that applies the night mode, builds a SplashViewModel and plays a lottie
 * animation. When the animation ends, the session-start load begins. The view model then publishes
 * a NextScreen value through navigationLiveData, and the observer here shows the update dialog,
 * shows the language picker, or opens MainActivity. A null value opens a server-error dialog.
 * Event-bus messages toggle the no-network view, and a finished font download re-resolves the next
 * screen. The retry button, the dialog buttons and a language choice all restart the same
 * session-start load.
 */
package ir.welveto.app.app.scenarios.splash

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.CrashlyticsUserHelper
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.helpers.PhotoFileManager
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JUpdate
import ir.welveto.app.models.lang.JLang
import ir.welveto.app.models.lang.JLanguage
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.view.Icon
import ir.welveto.app.viewmodel.AppRepository
import kotlinx.android.synthetic.main.activity_splash.*
import org.koin.android.ext.android.get

class SplashActivity : BaseActivity(), PickerDialog.OnPickerItemSelectListener {

    private lateinit var viewModel: SplashViewModel

    override fun screenName(): Int {
        return R.string.screen_splash
    }

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored night-mode value is mapped to its enum constant, and the !! throws if no
        // constant matches. It runs before super.onCreate, so the mode is applied before any
        // base-class setup.
        val current =
            NightModeHelper.resolveNightMode(this).let { current ->
                NightModeHelper.NightMode.values().firstOrNull { it.value == current }!!
            }
        NightModeHelper.applyNightMode(current)
        super.onCreate(savedInstanceState)
        // The lateinit viewModel must be set here, before observeViewModelState and handleDeepLink
        // read it; otherwise they throw UninitializedPropertyAccessException.
        initViewModel()
        setContentView(R.layout.activity_splash)
        applyStatusBarColor()
        observeViewModelState()
        viewModel.handleDeepLink(intent.data)
        viewModel.bundle = intent.extras
        // Retry hides the no-network view and starts the session-start load again.
        no_network_retry_button.setOnClickListener {
            setNoNetworkVisible(false)
            viewModel.loadSessionStart()
        }
        PhotoFileManager(applicationContext).clearTempFiles()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the activity applies the same resolved night mode again, using the same !!
        // lookup as onCreate.
        val current =
            NightModeHelper.resolveNightMode(this).let { current ->
                NightModeHelper.NightMode.values().firstOrNull { it.value == current }!!
            }
        NightModeHelper.applyNightMode(current)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            // Message types not listed below fall to else and are ignored.
            MessageType.POP_SINGLE -> finish()
            MessageType.SHOW_NO_NETWORK -> setNoNetworkVisible(true)
            MessageType.HIDE_NO_NETWORK -> setNoNetworkVisible(false)
            MessageType.FONT_DOWNLOAD_COMPLETED -> {
                /** Font is completely downloaded. */
                FontCache.clearCache()
                viewModel.fontDownloading = false
                viewModel.navigationLiveData.value = viewModel.resolveNextScreen()
            }
            else -> return
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the activity becomes visible. Removing the old listeners first
        // keeps exactly one listener, so one animation end triggers one session load.
        lottie_view.removeAllAnimatorListeners()
        lottie_view.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                viewModel.loadSessionStart()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        applyNavigationBarColor(R.color.background_orange, false)
    }

    private fun observeViewModelState() {
        viewModel.navigationLiveData.observe(this, Observer { screen ->
            if (screen == null)
                showServerError()
            else {
                when (screen) {
                    SplashViewModel.NextScreen.DISPLAY_UPDATE_DIALOG -> {
                        showUpdateDialog()
                    }
                    SplashViewModel.NextScreen.DISPLAY_LANGUAGE_PICKER -> {
                        // The picker appears only for more than one language. With exactly one,
                        // its code is stored and the session reloads. A null list fails the !!,
                        // and an empty list fails the [0] index.
                        if (screen.sessionStartResult.languages!!.size > 1) {
                            showLanguagePicker(screen.sessionStartResult.languages!!)
                        } else {
                            get<AppConfigSharedPref>()
                                .selectedLanguageCode = screen.sessionStartResult.languages!![0].code.toString()
                            viewModel.loadSessionStart()
                        }
                    }
                    SplashViewModel.NextScreen.GO_TO_NEXT_ACTIVITY -> {
                        navigateToNextScreen()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun showUpdateDialog() {
        // The !! on update in the message line throws if the session has no update.
        val update = viewModel.sessionStart!!.update
        val builder = ThemedDialog.Builder(this)
        builder.setIcon(
            Icon(
                resolveString(R.string.icon_info),
                ContextCompat.getColor(applicationContext, R.color.background_blue)
            )
        )
        builder.setTitle(update?.title ?: "")
        builder.setMessageText(buildUpdateMessage(update!!))
        builder.setPositiveButton(
            resolveString(R.string.act_update)
        ) { dialog: DialogInterface, _: Int ->
            openStore(update.link)
            dialog.dismiss()
        }
        // The dialog can't be cancelled, so only its buttons close it.
        builder.setCancelable(false)
        // An isForce of null or false both allow "later". Choosing it clears the session's update
        // before re-resolving the next screen.
        if (update.isForce != true)
            builder.setNegativeButton(
                resolveString(R.string.act_later),
                { dialog: DialogInterface, _: Int ->
                    viewModel.sessionStart!!.update = null
                    viewModel.navigationLiveData.value = viewModel.resolveNextScreen()
                    dialog.dismiss()
                })
        if (applicationContext != null) {
            val dialog = builder.create()
            dialog?.show()
        }
    }

    private fun buildUpdateMessage(update: JUpdate): String {
        return "${update.description ?: ""}\n${update.changelog}"
    }

    private fun navigateToNextScreen() {
        val repository = get<AppRepository>()
        CrashlyticsUserHelper(repository).refresh()
        val sharedPref = MySharedPref(this)
        // If no city is saved but a region with a parent and coordinates is, the region's parent
        // is passed as the first argument of putUserLocation. Then MainActivity opens and this
        // branch returns early.
        if (sharedPref.userCity == null && sharedPref.userRegion != null && sharedPref.userRegion?.parent != null && sharedPref.userLatLng != null) {
            sharedPref.putUserLocation(
                sharedPref.userRegion!!.parent!!,
                sharedPref.userRegion,
                sharedPref.userLatLng!!
            )
            launchActivity(MainActivity().javaClass, extras = viewModel.params)
            finish()
            return
        }
        // If a city is still missing, the view model saves the location first. Every path opens
        // MainActivity with viewModel.params and then finishes.
        if (sharedPref.userCity == null) {
            viewModel.saveUserLocation()
            launchActivity(MainActivity().javaClass, extras = viewModel.params)
        } else {
            launchActivity(MainActivity().javaClass, extras = viewModel.params)
        }
        finish()
    }

    private fun openStore(link: String?) {
        // A null link falls back to the fixed market URI. The splash finishes after the store
        // opens.
        val appPackageName = link ?: "market://details?id=ir.welveto.app"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName))
        startActivity(intent)
        finish()
    }


    private fun initViewModel() {
        // The factory is needed because SplashViewModel takes the application. ViewModelProviders
        // calls it only when no instance exists for this activity.
        viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SplashViewModel(this@SplashActivity.application) as T
            }
        }).get(SplashViewModel::class.java)
    }

    private fun applyStatusBarColor() {
        // On KitKat only, the content view's background is painted orange. From Lollipop on, the
        // status bar color is set instead. Older versions get neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            getContentView()?.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.background_orange
                )
            )
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window?.statusBarColor = ContextCompat.getColor(applicationContext, R.color.background_orange)
        }
    }


    private fun showServerError() {
        val builder = ThemedDialog.Builder(this)
        builder.setIcon(
            Icon(
                resolveString(R.string.icon_info),
                ContextCompat.getColor(applicationContext, R.color.background_orange_dark)
            )
        )

        builder.setTitle(resolveString(R.string.server_error_dialog_title))
        builder.setMessageText(resolveString(R.string.err_connection))
        // Cancel closes the dialog and finishes the activity, while retry restarts the
        // session-start load. Tapping outside only dismisses the dialog, since it is cancelable.
        builder.setNegativeButton(
            resolveString(R.string.act_cancel),
            { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                finish()
            })
        builder.setPositiveButton(
            resolveString(R.string.act_retry)
        ) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            viewModel.loadSessionStart()
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog?.show()
    }

    private fun showLanguagePicker(languages: ArrayList<JLanguage>) {
        // Each language becomes a JPicker whose id is the code string. onItemSelected stores that
        // id as the selected language code.
        val pickerArray = ArrayList(languages.map { JPicker(it.code.toString(), it.name) })
        val fragmentManager = supportFragmentManager ?: return
        val pickerDialog =
            PickerDialog.newInstance(resolveString(R.string.msg_select_language), pickerArray, searchAvailable = false)
        pickerDialog.listener = this
        pickerDialog.show(fragmentManager.beginTransaction(), "")
    }

    override fun onItemSelected(selectedItem: JPicker, tag: String?) {
        get<AppConfigSharedPref>().apply {
            selectedLanguageCode = selectedItem.id
            // The language data is reset to a blank object before the session reloads with the new
            // code.
            languageData = JLang.generateBlankObject()
        }
        viewModel.loadSessionStart()
    }
}
