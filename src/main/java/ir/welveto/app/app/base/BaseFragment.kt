/*
 * Serves as the shared base for the app's fragments: it inflates the layout once and can keep that
 * view across view destruction, wires back buttons, titles, the location label and the status bar
 * color, and routes navigation through BaseActivity or MainActivity. The lifecycle drives it:
 * onCreateView hands out the cached or new view, onViewCreated sets up the screen and then calls
 * the subclass's initViews, and onResume refreshes the location label and status bar. onStart and
 * onStop pair the EventBus registration with the soft input mode. Sticky MessageEvents and
 * activity results are forwarded to the optional eventListener and eventHandler.
 */
package ir.welveto.app.app.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import androidx.core.view.children

import com.ncapdevi.fragnav.FragNavTransactionOptions

import ir.welveto.app.AppConfig
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.feed.FeedView
import ir.welveto.app.app.events.media.MediaPicker
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.fragmentmap.ShowcaseProvider
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.helpers.CustomTypefaceSpan
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.util.setSafeOnClickListener
import ir.welveto.app.util.toPersianNum

import app.showcase.ui.ShowcaseController

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoLogger

@SuppressLint("Registered", "ValidFragment")
abstract class BaseFragment : Fragment(), AnkoLogger {
    /**
     * Cached root view; onCreateView returns it again instead of inflating, and onDestroyView
     * clears it only when isBackEnabled() returns false.
     */
    private var fragmentView: View? = null
    private var pageTracker: EventTracker? = null
    /**
     * Mode written back to the window by onStop, so an overridden getSoftInputMode holds only
     * between onStart and onStop.
     */
    private val defaultSoftInputMode: Int = 0
    open fun getSoftInputMode(): Int {
            return defaultSoftInputMode
        }
    val appContext: Context?
        get() {
            return activity?.applicationContext
        }
    val fragmentContext: Context?
        get() = context
    /**
     * Unchecked cast: throws when the fragment is detached or hosted by an activity that is not a
     * BaseActivity.
     */
    val baseActivity: BaseActivity
        get() = activity as BaseActivity
    /**
     * Casts the host's application to MyApplication, so it throws when the fragment is detached or
     * the application is of another type.
     */
    val appHelper: AppStateHolder
        get() {
            return (activity?.application as MyApplication).dictionary
        }

    open fun getToolbarTitleView(): TextView? {
            return null
        }
    open fun getNavigationMode(): Int {
            return 4
        }

    /**
     * Screen name sent to EventTracker in onViewCreated; by default the empty string resource.
     */
    open fun getScreenNameRes(): Int {
            return R.string.empty_string
        }

    open fun getTitleRes(): Int =
            R.string.empty_string


    open fun getSubtitleRes(): Int =
            R.string.empty_string

    /**
     * Title that onViewCreated passes to setTitles; defaults to getTitleRes().
     */
    open fun getTitle(): Int = getTitleRes()

    open fun getMenuRes(): Int = 0

    open val backStackDepth: Int
        get() = 0

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun getStatusBarColor(): Int {
            return ContextCompat.getColor(activity as Context, R.color.status_bar_gray_dark)
        }

    /**
     * Consulted by the key listener from setupBackKeyListener on back key release, unless a
     * showcase is visible.
     */
    private var backHandler: BackHandler? = null
    fun setBackHandler(handler: BackHandler?) {
        backHandler = handler
    }
    var eventListener: MediaPicker? = null
    var eventHandler: FeedView? = null
    /**
     * True when onCreateView returned the cached view; onViewCreated then skips resetShowcase.
     */
    private var viewReused: Boolean = false

    /**
     * Does nothing unless a subclass supplies a toolbar title view. With a stored location the
     * label is the location plus the arrow icon, run through toPersianNum; otherwise it is the
     * neighbourhood selection title, a space and the icon.
     */
    protected fun updateLocationLabel() {
        val textView = getToolbarTitleView() ?: return

        val selectedLocation = MySharedPref(textView.context).userLocation
        val fullText: String
        if (selectedLocation != null && selectedLocation.isNotEmpty()) {
            fullText = "$selectedLocation ${getLocalizedString(R.string.icon_arrow_down)}".toPersianNum()
        } else {
            fullText = getLocalizedString(R.string.title_neighbourhood_selection) + " " + getLocalizedString(R.string.icon_arrow_down)
        }

        val spannable = SpannableString(fullText)
        // Usa a custom font para aplicar o ícone
        val font = ir.welveto.app.app.components.FontCache.loadIcon(textView.context)
        // Only the last character gets the icon typeface, so the icon text has to end the label;
        // fullText always holds at least the space, so lastIndex is never negative.
        spannable.setSpan(CustomTypefaceSpan(font), fullText.lastIndex, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannable

        // A new listener is set on each call, so every onResume replaces the previous one.
        textView.setOnClickListener(LocationClickListener(textView, this))
    }

    /**
     * Each of the three nav bar layouts has its own back view; whichever exist in this layout hide
     * the keyboard and then pop. Only the simple nav bar one uses setSafeOnClickListener.
     */
    private fun setupBackButtons() {
        this.view?.findViewById<MyIconTextView>(R.id.simple_nav_bar_back_text)?.let {
            it.setSafeOnClickListener {
                this.view?.let { view -> view.hideSoftInput() }
                this.pop()
            }
        }
        this.view?.findViewById<MyIconTextView>(R.id.transparent_simple_nav_bar_back_text)?.let {
            it.setOnClickListener {
                this.view?.hideSoftInput()
                this.pop()
            }
        }
        this.view?.findViewById<MyIconTextView>(R.id.nav_bar_back_text)?.let {
            it.setOnClickListener {
                this.view?.hideSoftInput()
                this.pop()
            }
        }
    }

    private fun applySoftInputMode(softInputMode: Int) {
        this.activity?.window?.setSoftInputMode(softInputMode)
    }

    private fun isShowcaseVisible(): Boolean {
        // Searches from the window's root view, so a showcase added anywhere in the hierarchy
        // counts; the fragment's view must be non-null here.
        val rootView = this.view!!.rootView
        return ShowcaseController.hasShowcaseView(rootView)
    }

    open fun setupBackKeyListener() {
        this.view?.let {
            // The view must be focusable in touch mode and focused to receive key events.
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.setOnKeyListener { _, keyCode, event ->
                var handled = false
                // Only key release is handled; key down returns false. A visible showcase swallows
                // back; otherwise backHandler decides, and with no handler the event is not
                // consumed, so default back handling runs.
                if (event?.action == KeyEvent.ACTION_UP) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            if (isShowcaseVisible()) {
                                handled = true
                            } else if (backHandler != null) {
                                handled = backHandler!!.handleBackPress()
                            }
                        }
                    }
                }
                handled
            }
        }
    }

    open fun isBackEnabled(): Boolean {
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val name = this.javaClass.name
        if (AppConfig.isDebug()) {
            logLongMessage("FragName::" + BaseFragment::class.java.simpleName, name)
        }
        // Inflates at most once per cached view: if fragmentView survived onDestroyView, the same
        // view is returned and viewReused is set so onViewCreated skips resetting the showcase.
        if (this.fragmentView != null) {
            viewReused = true
        } else {
            this.fragmentView = inflater.inflate(this.getLayoutId(), container, false)
            viewReused = false
        }
        val parent = this.fragmentView?.parent as? ViewGroup
        // Ends any view transition the old parent still holds for the cached view before that view
        // is returned again.
        parent?.endViewTransition(this.fragmentView)
        return this.fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Back-enabled fragments keep their view for reuse when shown again; others inflate a new
        // one next time.
        if (!this.isBackEnabled()) {
            this.fragmentView = null
        }
    }

    open fun resetShowcase() {
        this.activity?.findViewById<ConstraintLayout>(R.id.activity_main_container)?.let {
            ShowcaseController.removeCoverView(it)
        }
    }

    fun setView(view: View?) {
        this.fragmentView = view
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        this.updateLocationLabel()
        this.applyStatusBarColor()
    }

    override fun onPause() {
        super.onPause()
        // Cancels only the Runnable currently stored in pendingAction, and only if it was posted
        // on mainHandler.
        pendingAction?.let { mainHandler.removeCallbacks(it) }
    }

    fun applyStatusBarColor() {
        // On KitKat only the activity's content view background is tinted; from Lollipop the
        // window's status bar color is set; earlier versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            (activity as? BaseActivity)?.getContentView()?.setBackgroundColor(getStatusBarColor())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.statusBarColor = getStatusBarColor()

        }
    }


    /**
     * Shows nothing unless the scenario yields showcases and some direct child of the root view
     * has window focus. onShowcaseDisplayed runs right after the controller starts; a null
     * onShowcaseDismissed is allowed because CallbackRunner ignores it.
     */
    fun displayShowcase(scenario: ShowcaseProvider.ShowcaseScenario, onShowcaseDisplayed: () -> Unit, onShowcaseDismissed: (() -> Unit)? = null) {
        if (appContext == null) return
        val rootGroup = this.view as? ViewGroup
        var hasFocus = false
        if (rootGroup != null) {
            for (child: View in rootGroup.children) {
                if (child.hasWindowFocus()) {
                    hasFocus = true
                    break
                }
            }
        }
        val showcases = ShowcaseProvider(appContext!!).createShowcases(scenario, this)
        if (!showcases.isNullOrEmpty() && hasFocus) {
            val container: ConstraintLayout = activity!!.findViewById(R.id.activity_main_container)
            val params = (activity as BaseActivity).buildTutorialParams()
            val showcaseController = ShowcaseController(container, params)
            showcaseController.displayShowcase(scenario, showcases, this, CallbackRunner(onShowcaseDismissed))
            onShowcaseDisplayed()
        }
    }

    abstract fun initViews(view: View, savedInstanceState: Bundle?)

    @CallSuper
    override fun onViewCreated(@NonNull view: View, savedInstanceState: Bundle?) {
        // initViews runs after titles and back buttons are set, so whatever it sets wins; the
        // showcase is reset only for a freshly inflated view, and the back key listener is
        // attached last so its requestFocus follows initViews.
        super.onViewCreated(view, savedInstanceState)

        this.setupBackButtons()
        this.setTitles(getLocalizedString(getTitle()), getLocalizedString(getSubtitleRes()))
        if (!viewReused) {
            this.resetShowcase()
        }
        this.initViews(view, savedInstanceState)

        this.pageTracker = EventTracker(activity!!)
        // getString is used here rather than getLocalizedString, so the screen name comes from the
        // plain resources.
        this.pageTracker?.trackScreen(this.getString(getScreenNameRes()))

        // On KitKat and below the popup close button is wired to the activity's back press.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            val btnClose: MyIconTextView? = view.findViewById(R.id.popup_nav_bar_close_text)
            btnClose?.setOnClickListener { (activity as BaseActivity).onBackPressed() }
        }
        this.setupBackKeyListener()
    }

    /**
     * Main-thread handler whose pendingAction callback onPause removes.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Returns an empty string when the fragment has no context or getDynamicString yields null.
     */
    fun getLocalizedString(@StringRes stringId: Int): String {
        val context = this.context
        var title = ""
        if (context != null) {
            title = getDynamicString(context, stringId) ?: ""
        }
        return title
    }

    fun getStringRes(@StringRes stringId: Int): String = getLocalizedString(stringId)

    fun logTag(): String = loggerTag

    /**
     * Throws IllegalStateException through requireContext when the fragment is not attached.
     */
    fun getColor(@ColorRes res: Int): Int = ContextCompat.getColor(requireContext(), res)

    var pendingAction: Runnable? = null

    /**
     * Hides the no-network view first. When the activity's back stack is non-empty, this fragment
     * is popped before the push. In MainActivity a non-observer fragment goes onto its fragment
     * stack, with transaction options when given; otherwise BaseActivity starts it in a separate
     * activity with requestCode.
     */
    fun push(fragment: BaseFragment, isObserver: Boolean = false, transaction: FragNavTransactionOptions? = null, requestCode: Int? = null) {
        (activity as BaseActivity).setNoNetworkVisible(false)
        if ((activity as BaseActivity).getBackStack().size > 0) {
            this.pop()
        }
        if ((activity is MainActivity) && !isObserver) {
            if (transaction != null) {
                (activity as MainActivity).pushFragment(fragment, transaction)
            } else {
                (activity as MainActivity).pushFragment(fragment)
            }
        } else {
            (activity as BaseActivity).startFragmentActivity(fragment, requestCode)
        }
    }

    /**
     * push runs on the main thread 100 ms later. This handler is separate from mainHandler, so
     * onPause does not cancel it.
     */
    fun pushWithDelay(fragment: BaseFragment, isObserver: Boolean = false, transaction: FragNavTransactionOptions? = null, requestCode: Int? = null) = activity.let { host ->
        Handler(Looper.getMainLooper()).postDelayed({
            // A fragment that left its stack in the meantime (a reselected tab is cleared to its root)
            // pushes onto the stack that its activity shows now.
            if (isAdded) push(fragment, isObserver, transaction, requestCode) else (host as? MainActivity)?.pushFragment(fragment)
        }, 100)
    }


    fun replace(fragment: BaseFragment) = replaceFragment(fragment)

    /**
     * Works only inside MainActivity, replacing the current fragment through its
     * FragNavController; anywhere else it throws IllegalStateException.
     */
    fun replaceFragment(fragment: BaseFragment, transaction: FragNavTransactionOptions? = null) {
        if (activity is MainActivity) {
            if (transaction === null) {
                (activity as MainActivity).fragNavController.replaceFragment(fragment)
            } else {
                (activity as MainActivity).fragNavController.replaceFragment(fragment, transaction)
            }
        } else {
            throw IllegalStateException("Activity is not instance of MainActivity")
        }
    }

    fun openFragmentDefault(fragment: BaseFragment, isObserver: Boolean = false, transaction: FragNavTransactionOptions? = null) = push(fragment, isObserver, transaction)

    /**
     * In MainActivity this delegates to its back handling with animated; otherwise animated is
     * ignored, a returnValue finishes the activity with RESULT_OK and that intent, and without one
     * the activity's back press runs.
     */
    fun pop(animated: Boolean = false, returnValue: Intent? = null) {
        (activity as? BaseActivity)?.setNoNetworkVisible(false)
        if (activity is MainActivity) {
            (activity as MainActivity).handleBackPress(animated)
        } else {
            if (returnValue != null) {
                activity?.setResult(Activity.RESULT_OK, returnValue)
                activity?.finish()
            } else
                activity?.onBackPressed()
        }
    }

    /**
     * Writes the title into whichever nav bar title views the layout has. The subtitle view is
     * made visible only for non-empty text and is never hidden here.
     */
    fun setTitles(title: String = "", popupSubtitle: String = "") {
        val baseTitle = this.view?.findViewById<MyMediumTextView>(R.id.simple_nav_bar_title_text)
        baseTitle?.text = (title)
        val baseTRTitle = this.view?.findViewById<MyMediumTextView>(R.id.transparent_simple_nav_bar_title_text)
        baseTRTitle?.text = (title)
        val popupTitle = this.view?.findViewById<MyMediumTextView>(R.id.popup_nav_bar_title_text)
        popupTitle?.text = (title)
        val popupSubTitle = this.view?.findViewById<MyLightTextView>(R.id.popup_nav_bar_sub_title_text)
        if (popupSubTitle != null && popupSubtitle.isNotEmpty()) {
            popupSubTitle.text = (popupSubtitle)
            popupSubTitle.visibility = View.VISIBLE
        }
    }

    //region Messaging
    fun showSnackbar(text: String?) {
        // Null or blank text shows nothing; requireView throws if the fragment has no view.
        if (text.isNullOrBlank()) return
        val sb = Snackbar.make(this.requireView(), text, Snackbar.LENGTH_SHORT)
        sb.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)

        val view = sb.view
        // Applies the app's regular font to the snackbar's message view.
        view.findViewById<TextView>(R.id.snackbar_text).typeface = FontCache.loadRegular(requireContext())

        if (!sb.isShown) {
            sb.show()
        }
    }

    fun showToastRes(@StringRes textResId: Int) {
        showToast(getLocalizedString(textResId))
    }

    fun showToast(text: String?) {
        if (text.isNullOrBlank()) return
        // A detached fragment has no application context here, so nothing is shown.
        val applicationContext = appContext ?: return
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    //endregion

    override fun onStart() {
        super.onStart()
        val name = this.javaClass.simpleName
        if (AppConfig.isDebug()) {
            logLongMessage("PageDetector: ::" + BaseFragment::class.java.simpleName, name)
        }
        // Pairs with unregister in onStop; sticky MessageEvents posted earlier are delivered as
        // soon as registration happens.
        EventBus.getDefault().register(this)
        // The subclass's soft input mode holds only while started; onStop restores
        // defaultSoftInputMode.
        this.applySoftInputMode(this.getSoftInputMode())
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        this.applySoftInputMode(this.defaultSoftInputMode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are handed on to eventListener when one is set.
        eventListener?.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: MessageEvent) {
        if (eventListener != null) {
            eventListener!!.handleEvent(event)
        }
        if (eventHandler != null) {
            eventHandler!!.handleEvent(event)
        }
    }


    /**
     * True only when attached, not being removed or detached, and holding a view.
     */
    val isViewReady: Boolean
        get() = !this.isRemoving && this.activity != null && !this.isDetached && this.isAdded && this.view != null

    val isBusinessChanged: Boolean
        get() {
            // Compares the ids of selectedBusiness and business; when both are null or the ids
            // match, it is false.
            return this.appHelper.selectedBusiness?.id != this.appHelper.business?.id
        }

    //region Nested Classes
    interface BackHandler {
        /**
         * Returning true consumes the back key; false lets default handling continue.
         */
        fun handleBackPress(): Boolean
    }
    //endregion
}
