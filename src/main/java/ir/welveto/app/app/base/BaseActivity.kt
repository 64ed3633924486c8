/*
 * Provides the shared base for the app's screens, tying activity lifecycle steps to app-wide
 * state, an EventBus subscription and dialogs. onCreate applies the locale, prepares the cart on
 * the main screen and sends other screens to the splash screen when the saved state check fails.
 * Between onResume and onPause the activity is registered on the default EventBus, so only the
 * foreground screen turns bus messages into loading, error or info dialogs or a restart at splash.
 * Back presses first go to the topmost popup in backStack, then to the fragment stack or the
 * normal activity handling.
 */
package ir.welveto.app.app.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.showcase.model.ShowcaseData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.MyFragmentActivity
import ir.welveto.app.app.components.MyPopup
import ir.welveto.app.app.components.ProgressDialog
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.scenarios.splash.SplashActivity
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.LocaleManager
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.models.view.EError
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.hideSoftInputInActivity
import ir.welveto.app.util.logLongMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoLogger

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), AnkoLogger {

    /**
     * A new tracker is created on every onStart, so each return to the foreground reports the
     * screen again.
     */
    private var tracker: EventTracker? = null
    /**
     * Popups ordered oldest to newest; filled by callers through getBackStack, and only the last
     * entry is consulted by onBackPressed.
     */
    private val backStack = ArrayList<MyPopup>()

    private var loadingDialog: ProgressDialog? = null
    private var serverErrorDialog: ThemedDialog? = null

    private var keyboardOpen = false

    init {
        // Runs on every construction of this class or any subclass, before onCreate.
        System.loadLibrary("NativeImageProcessor")
        AppStateHolder()

    }


    /**
     * Sends the user back to the splash screen when the restored app state is incomplete.
     */
    private fun checkLoginState() {
        val searchText = appData.searchText.toString()
        if (ApiEndpoints.isLogEnabled()) {
            logLongMessage("test-process-kill::" + BaseActivity::class.java.simpleName, searchText)
        }
        // Returns early when searchText is set and either no login is stored or a user object is
        // present; a null searchText, or a stored login with no user, goes to splash.
        if (appData.searchText != null) {
            if (!MySharedPref(applicationContext).userIsLogin || appData.user != null) {
                return
            }
        }
        // Clearing the task removes every activity below, so the back button cannot return to a
        // screen built on missing state.
        launchActivity(SplashActivity().javaClass, clearTask = true)
    }


    fun resolveString(resId: Int): String {
        applicationContext?.let {
            // Yields an empty string when the lookup returns null, and the next line does the same
            // when there is no application context.
            return getDynamicString(ctx = it, id = resId) ?: ""
        }
        return ""
    }

    /**
     * The default resource is still passed to getString in onStart, so screens that do not
     * override this are tracked under that value.
     */
    open fun screenName(): Int {
        return R.string.empty_string
    }

    open val isKeyboardOpen: Boolean
        get() = keyboardOpen

    open fun setKeyboardOpen(isOpen: Boolean) {
        keyboardOpen = isOpen
    }

    override fun attachBaseContext(base: Context?) {
        // Wraps the incoming context so every resource lookup in this activity uses the locale
        // chosen by LocaleManager; a null base throws here.
        super.attachBaseContext(LocaleManager(base!!).applyDefaultLocale())
    }

    fun onPopupClosedClick(view: View) {
        onBackPressed()
    }




    val appData: AppStateHolder
        get() = (application as MyApplication).dictionary

    fun getBackStack(): ArrayList<MyPopup> {
        return backStack
    }


    fun getContentView(): View? {
        return findViewById(android.R.id.content)
    }

    fun buildTutorialParams(): ShowcaseData {

        return ShowcaseData(
                overlayColor = ContextCompat.getColor(this, R.color.background_black_white),
                dataContainerColor = ContextCompat.getColor(this, R.color.background_orange),
                textColor = ContextCompat.getColor(this, R.color.text_white),
                buttonTextNext = resolveString(R.string.act_next),
                buttonTextDone = resolveString(R.string.act_understand),
                normalTypeface = FontCache.loadRegular(this),
                strongTypeface = FontCache.loadBold(this))
    }

    fun hasBusinessChanged(): Boolean{
        // Both ids null counts as unchanged; exactly one null counts as changed.
        return appData.selectedBusiness?.id != appData.business?.id
    }

    open fun observeKeyboard(viewGroup: ViewGroup) {
        val heightDiffThreshold = 0.15

        var height = 0
        // The height is read after layout, so until this runnable runs, height stays 0 and every
        // layout pass reports the keyboard closed.
        viewGroup.post {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            height = viewGroup.height
        }

        // the keyboard counts as open when the visible frame is cut by more than the threshold share of the height
        viewGroup.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                viewGroup.getWindowVisibleDisplayFrame(r)
                // Example: a 2000 px tall group with the visible frame ending at 1500 gives a
                // difference of 500, above 2000 × 0.15 = 300, so the keyboard is reported open
                // with 500.
                val heightDiff = height - r.bottom
                if (heightDiff.toDouble() > height * heightDiffThreshold) {
                    setKeyboardOpen(true)
                    EventBusPoster.keyboardOpened(heightDiff)
                } else {
                    setKeyboardOpen(false)
                    EventBusPoster.keyboardClosed()
                }
            }
        })
    }

    fun launchActivity(
            activityClass: Class<out Activity>,
            finishAfter: Boolean = false,
            clearTask: Boolean = false,
            extras: HashMap<String, String>? = null,
            fade: Boolean = true,
            requestCode: Int? = null,
            context: Context = this) {
        val i = Intent(context, activityClass)
        if (extras != null) {
            for ((key, value) in extras) {
                // Every extra is sent as a String value.
                i.putExtra(key, value)
            }
        }
        if (clearTask) {
            // NEW_TASK is added alongside CLEAR_TASK so the target starts as the root of a fresh
            // task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        }
        if (requestCode != null) {
            startActivityForResult(i, requestCode)
        } else
            startActivity(i)

        if (fade) {
            // Called right after the start so the chosen animation applies to this transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
        if (finishAfter) {
            finish()
        }
        // Stops this activity receiving bus events once the next screen is launched; onResume
        // registers it again.
        EventBus.getDefault().unregister(this)
    }

    fun setResultListener(listener: ((BaseFragment) -> Unit)?) {
        // Wraps the listener so a null fragment is ignored; passing null clears any stored
        // listener.
        appData.onResult = listener?.let { l -> { fragment: BaseFragment? -> fragment?.let(l) } }
    }

    fun startFragmentActivity(fragment: BaseFragment, requestCode: Int? = null) {
        // The fragment travels through shared app state rather than the intent, so it must be
        // stored before the launch below.
        appData.listener = fragment
        launchActivity(MyFragmentActivity().javaClass, requestCode = requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleManager(this).updateResources()
        // Only the main screen initializes the cart; onStop writes it from every screen.
        if (this is MainActivity) {
            CartSharedPref.init()
        }
        // The splash screen skips the check because the check itself redirects to splash.
        if (this !is SplashActivity) {
            checkLoginState()
        }
    }


    /**
     * Delivered on the main thread so the dialogs below can be shown directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.SHOW_LOADING -> {
                // Each show builds a new dialog and replaces the reference, so HIDE_LOADING
                // dismisses only the most recent one.
                showLoadingDialog()
            }
            MessageType.HIDE_LOADING -> {
                if (loadingDialog != null)
                    loadingDialog!!.dismiss()
            }
            MessageType.SHOW_SERVER_ERROR -> {
                // The event input must be an EError here and a String for SHOW_INFO_DIALOG; any
                // other type throws ClassCastException.
                val error = event.input as EError
                showServerErrorDialog(error.popOnHide, error.message)
            }
            MessageType.HIDE_SERVER_ERROR -> {
                if (serverErrorDialog != null)
                    serverErrorDialog!!.dismiss()
            }
            MessageType.SHOW_INFO_DIALOG -> showInfoDialog((event.input as String))
            MessageType.INVALIDATE_USER_GO_TO_SPLASH -> launchActivity(SplashActivity().javaClass, clearTask = true)
            MessageType.GO_TO_SPLASH -> launchActivity(SplashActivity().javaClass, clearTask = true)
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        hideSoftInputInActivity(this)

        if (backStack.size > 0) {
            val topPopup = backStack.last()
            // A non-cancelable top popup absorbs the back press with no effect.
            if (topPopup.cancelable) {
                topPopup.dismiss()
            }
        } else {

            if (this is MyFragmentActivity) {
                // With one or no fragment entries, the activity finishes instead of popping its
                // last fragment.
                if (supportFragmentManager.backStackEntryCount > 1) {
                    super.onBackPressed()
                } else{
                    finish()
                }
            } else {
                super.onBackPressed()
            }
        }

    }


    override fun onStart() {
        super.onStart()
        tracker = EventTracker(this)
        tracker?.trackScreen(getString(screenName()))

        // Passing true means the color is applied only in night mode.
        applyNavigationBarColor(R.color.background_navigation_bar, true)

    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with onPause so bus events reach only the activity in the
        // foreground.
        EventBus.getDefault().register(this)
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        // Persists the cart every time any screen leaves the foreground.
        CartSharedPref.write()
    }


    /**
     * Cancelling the dialog by back or outside touch behaves like its positive button: with
     * popOnHide set, it posts a single pop.
     */
    private class CancelHandler internal constructor(private val popOnHide: Boolean) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            if (popOnHide) {
                EventBusPoster.popSingle()
            }
        }
    }

    private fun showLoadingDialog() {
        val builder = ProgressDialog.Builder(this)
        builder.setIcon(Icon(resolveString(R.string.icon_retry), ContextCompat.getColor(applicationContext, R.color.background_orange)))
        builder.setMessage(resolveString(R.string.msg_loading))
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                //do nothing
            }
        })
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                //do nothing
            }
        })

        loadingDialog = builder.build()
        if (applicationContext != null && loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    private fun showServerErrorDialog(popOnHide: Boolean, msg: String?) {
        val builder = ThemedDialog.Builder(this)
        builder.setIcon(Icon(resolveString(R.string.icon_warning), ContextCompat.getColor(applicationContext, R.color.background_orange_dark)))
        builder.setTitle(resolveString(R.string.server_error_dialog_title))

        // A null or blank server message falls back to the generic connection error text.
        val message = if (msg.isNullOrBlank()) resolveString(R.string.err_connection) else msg

        builder.setMessageText(message)
        builder.setPositiveButton(resolveString(R.string.act_dialog_positive), listener = { dialog: DialogInterface, _: Int ->
            if (popOnHide) {
                EventBusPoster.popSingle()
            }
            dialog.dismiss()
        })
        builder.setOnCancelListener(CancelHandler(popOnHide))
        builder.setCancelable(true)

        serverErrorDialog = builder.create()

        if (applicationContext != null && serverErrorDialog != null) {
            serverErrorDialog!!.show()
        }
    }

    fun applyNavigationBarColor(colorResId: Int, onlyNightMode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop nothing changes; with onlyNightMode set, any mode other than night
            // leaves the bar color alone.
            if (onlyNightMode && NightModeHelper.resolveNightMode(applicationContext) != NightModeHelper.NightMode.NIGHT.value) {
                return
            }
            window.navigationBarColor = getColor(this, colorResId)
        }
    }

    fun showInfoDialog(message: String) {
        val builder = ThemedDialog.Builder(this)
        builder.setIcon(Icon(resolveString(R.string.icon_info), ContextCompat.getColor(applicationContext, R.color.background_blue)))
        builder.setMessageText(message)
        builder.setPositiveButton(resolveString(R.string.act_dialog_positive), listener = { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        })
        builder.setCancelable(true)

        val infoDialog = builder.create()

        if (applicationContext != null && infoDialog != null) {
            infoDialog.show()
        }
    }

    /**
     * Dismisses open bottom sheets, then goes back when popups are on the back stack.
     */
    fun dismissSheetsAndGoBack() {
        val fm = supportFragmentManager
        val existingSheets = fm.fragments
        // Every bottom sheet currently held by the fragment manager is dismissed, not just the top
        // one.
        for (sheet in existingSheets) {
            if (sheet is BottomSheetDialogFragment) {
                sheet.dismiss()
            }
        }
        if (backStack.size > 0) {
            // Calls the superclass back handling directly, so this call does not dismiss the
            // popups in backStack the way the override above would.
            super.onBackPressed()
        }
    }

    fun setNoNetworkVisible(visible: Boolean) {
        val group: ConstraintLayout? = findViewById<ConstraintLayout>(R.id.no_network_layout_container)
        // Screens whose layout lacks the container are left unchanged.
        if (group != null) {
            group.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
