/*
 * Extension and top-level helpers for Android views: visibility toggles, scale and slide
 * animations, keyboard hiding, layout sizing, tab fonts, and conversion between a playback
 * position and a WaveformSeekBar percentage. Many helpers come in pairs, a View extension plus a
 * top-level @JvmName function that delegates to it so Java code can call either. The scale and
 * slide animations change visibility from their listeners, at the start or end of the animation
 * rather than at once. addScrollToTopButton connects a ScrollThresholdListener to scale a button
 * in and out through scale.
 */
package ir.welveto.app.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import io.github.florent37.shapeofview.shapes.RoundRectView
import com.google.android.material.tabs.TabLayout
import com.masoudss.lib.WaveformSeekBar

import ir.welveto.app.AppConfig
import ir.welveto.app.R
import ir.welveto.app.app.components.MyBottomNavigationView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.helpers.SafeClickListener
import ir.welveto.app.helpers.recycler.ScrollThresholdListener

import org.jetbrains.anko.dimen

/**
 * Progress is position as a truncated percentage of duration. For example, 45000 of 180000 gives
 * 0.25 * 100 = 25. A null, zero or negative position or duration gives 0. A position past duration
 * gives more than 100, because the result is not clamped.
 */
fun WaveformSeekBar.setProgressByDuration(position: Int?, duration: Int?) {
    progress = if (position != null && position > 0 && duration != null && duration > 0) {
        val currentProgress = ((position.toFloat() / duration) * 100).toInt()
        if (AppConfig.isDebugMode()) {
            "get-test::${WaveformSeekBar::class.java.simpleName}".logLongMessage("setProgressByDuration : $currentProgress")
        }
        currentProgress
    } else {
        if (AppConfig.isDebugMode()) {
            "get-test::${WaveformSeekBar::class.java.simpleName}".logLongMessage("setProgressByDuration : 0")
        }
        0
    }
}

/**
 * The lambda is wrapped in a SafeClickListener, so that class decides which clicks reach
 * onSafeClick.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

fun MyIconTextView.setVerifiedIcon(context: Context) {
    text = context.getDynamicString(R.string.icon_validation_tick)
    setTextColor(context.getColorCompat(R.color.text_blue))
}

/**
 * Centres the given view on (x, y) using its current width and height. For example, a width of 40
 * at x = 100 sets view.x to 80. Before layout the size is 0, so the view's top-left corner lands
 * on (x, y).
 */
fun View.setViewPositionAccordingToCenter(view: View, x: Int, y: Int) {
    view.x = x - view.width / 2.0f
    view.y = y - view.height / 2.0f
}

/**
 * When useDimen is false, the radius is the view's current pixel width. That width is 0 before
 * layout.
 */
fun RoundRectView.updateRadius(useDimen: Boolean) {
    val radius = if (useDimen) {
        context.dimen(R.dimen.merchant_profile_corner_radius)
    } else
        this.width
    this.setTopLeftRadius(radius.toFloat())
    this.setTopRightRadius(radius.toFloat())
    this.setBottomLeftRadius(radius.toFloat())
    this.setBottomRightRadius(radius.toFloat())
}


fun View.visible() {
    visibility = View.VISIBLE
}
fun View.makeVisible() = visible()

/** Blinks the view a few times to draw attention to it. */
fun View.highlight() {
    // Alpha goes 1 to 0.2 to 1 in 400 ms. A repeatCount of 2 runs it three times, 1.2 s in total.
    ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.2f, 1f).apply {
        duration = 400
        repeatCount = 2
    }.start()
}

@JvmName("makeVisibleOf")
fun makeVisible(view: View?) {
    view?.visible()
}

@JvmName("visibleOf")
fun visible(view: View?) {
    view?.visible()
}

fun View.setVisible(visible: Boolean?) {
    // Both null and false map to GONE, never to INVISIBLE.
    visibility = if (visible == true) View.VISIBLE else View.GONE
}


/**
 * The badge is inflated with no parent and starts INVISIBLE, so it stays hidden until made
 * visible. The margins shift it 10 dp sideways and 16 dp up from the item at position.
 */
fun MyBottomNavigationView.addBadge(position: Int): View {
    val layoutRes = R.layout.view_number_badge
    val view = LayoutInflater
        .from(context)
        .inflate(layoutRes, null)

    view.visibility = View.INVISIBLE

    addItemOverlay(
        index = position,
        view = view,
        leftMargin = dpToPx(10),
        topMargin = dpToPx(-16)
    )

    return view
}

fun <T : View> RecyclerView.addScrollToTopButton(
    scrollBtn: T,
    callback: Callback? = null
): ScrollThresholdListener {
    // The button shrinks away on onShow and grows in on onHide. Which scroll state shows it
    // therefore depends on when ScrollThresholdListener fires those callbacks.
    val scrollThresholdListener = object : ScrollThresholdListener() {
        override fun onShow() {
            super.onShow()
            scrollBtn.animateCollapse()
        }

        override fun onHide() {
            super.onHide()
            scrollBtn.animateExpand()
        }
    }
    addOnScrollListener(scrollThresholdListener)
    // Starting INVISIBLE is what lets the first animateExpand run, because scale returns early
    // when asked to expand a view that is already VISIBLE.
    scrollBtn.visibility = View.INVISIBLE
    scrollBtn.setOnClickListener {
        scrollToPosition(0)
        // After the jump to the top, the listener's accumulated offset is reset so its threshold
        // tracking starts again from position 0.
        scrollThresholdListener.resetOffset()
        callback?.run()
    }

    return scrollThresholdListener
}

fun View.animateCollapse() {
    scale(false, 200)
}

fun View.animateExpand() {
    scale(true, 200)
}


/**
 * Null restores WRAP_CONTENT for both sides. Otherwise the pixel values are truncated to Int. The
 * existing layoutParams fields are mutated in place and requestLayout is not called, so the size
 * applies on the next layout pass.
 */
fun View.changeDimen(dimens: Pair<Float, Float>?) {
    if (dimens == null) {
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    } else {
        layoutParams.width = dimens.first.toInt()
        layoutParams.height = dimens.second.toInt()
    }
}

fun TabLayout.changeFontTabs(typeface: Typeface) {
    // Assumes the first child is a ViewGroup of tabs and that each tab is a ViewGroup. Any other
    // structure throws ClassCastException. Every TextView found gets the typeface and 14 sp text.
    val group = this.getChildAt(0) as ViewGroup
    for (i in 0 until group.childCount) {
        val tabView = group.getChildAt(i) as ViewGroup
        for (j in 0 until tabView.childCount) {
            if (tabView.getChildAt(j) is TextView) {
                val textView = tabView.getChildAt(j) as TextView

                textView.typeface = typeface
                textView.textSize = 14f
            }
        }
    }
}

fun View.changeVisibilityWithSlide(
    targetVisibility: Int,
    duration: Long = 300,
    onStart: (() -> Unit)? = null,
    onEnd: (() -> Unit)? = null
) {
    // Showing slides to translationY 0. Hiding slides down by the view's own height. If the view
    // is already at the target, only onEnd runs: onStart is skipped and visibility is left
    // unchanged.
    val y = if (targetVisibility == View.VISIBLE) 0f else this.height
        .toFloat()
    if (y == translationY) {
        onEnd?.invoke()
        return
    }

    this
        .animate()
        .translationY(y)
        .setDuration(duration)
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(p0: Animator?) {
                // GONE is applied only after the slide finishes so the movement stays visible. A
                // cancelled animation skips this and onEnd.
                if (targetVisibility != View.VISIBLE) visibility = View.GONE
                if (onEnd != null) onEnd()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
                // Showing sets VISIBLE at the start so the view is drawn while it slides in.
                if (targetVisibility == View.VISIBLE) visibility = View.VISIBLE
                if (onStart != null)
                    onStart()
            }

        })
        .start()
}

fun Group.setAllOnClickListener(listener: View.OnClickListener?) {
    // Each id referenced by the Group is looked up from the root view and given the same listener.
    // A null listener clears them all.
    referencedIds.forEach { id ->
        rootView.findViewById<View>(id).setOnClickListener(listener)
    }
}


fun View.disable() {
    isEnabled = false
}

fun View.enable() {
    isEnabled = true
}

fun RecyclerView.findChildView(
    layoutManager: RecyclerView.LayoutManager,
    position: Int,
    @IdRes viewId: Int
): View? =
    layoutManager.findViewByPosition(position)?.findViewById(viewId)




/**
 * Inverse of setProgressByDuration: progress percent times duration, truncated. For example, 25 of
 * 180000 gives 45000. A null or non-positive duration gives 0.
 */
fun WaveformSeekBar.getProgressByDuration(duration: Int?): Int {
    return if (duration != null && duration > 0) {
        if (AppConfig.isDebugMode()) {
            "get-test::${WaveformSeekBar::class.java.simpleName}".logLongMessage("getProgressByDuration: ${((progress / 100.0f) * duration).toInt()}")
        }
        ((progress / 100.0f) * duration).toInt()
    } else {
        if (AppConfig.isDebugMode()) {
            "get-test::${WaveformSeekBar::class.java.simpleName}".logLongMessage("getProgressByDuration : 0")
        }
        0
    }
}


/**
 * Resources.getSystem() reads the system display metrics without any Context. The Any receiver
 * only makes these properties reachable from any class.
 */
inline val Any.screenHeightPixels get() = Resources.getSystem().displayMetrics.heightPixels
inline val Any.screenWidthPixels get() = Resources.getSystem().displayMetrics.widthPixels

/**
 * Unlike the properties above, this reads the metrics from the item view's own context resources.
 */
fun screenWidthPixels(holder: RecyclerView.ViewHolder) = holder.itemView.context.resources.displayMetrics.widthPixels


fun View.gone() {
    visibility = View.GONE
}
@JvmName("makeGoneOf")
fun makeGone(view: View) = view.gone()

fun View.makeGone() = gone()

@JvmName("goneOf")
fun gone(view: View?) {
    view?.gone()
}

fun hideView(view: View) = view.gone()


fun Activity.hideSoftInput() {
    // With no focused view, a new View built on the activity still gives hideSoftInput a receiver
    // to call.
    val currentView = currentFocus ?: View(this)
    currentView.hideSoftInput()
}
fun Activity.hideSoftInputInActivity() = hideSoftInput()

@JvmName("hideSoftInputInActivityOf")
fun hideSoftInputInActivity(activity: Activity) = activity.hideSoftInput()

fun View.hideSoftInput() {
    val inputManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(windowToken, 0)
}

@JvmName("hideSoftInputOf")
fun hideSoftInput(view: View) = view.hideSoftInput()

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean): View {
    val layoutInflater = LayoutInflater.from(context)
    return layoutInflater.inflate(layoutRes, this, attachToRoot)
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

@JvmName("invisibleOf")
fun invisible(view: View?) {
    view?.invisible()
}

fun View.locationOnScreen(): IntArray {
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return location
}
fun View.getLocationOnScreen() = locationOnScreen()

/**
 * Builds a single ACTION_UP at (0, 0) with no preceding ACTION_DOWN. Its event time is 100 ms
 * after its down time.
 */
fun View.programmaticTouch() {
    val downTime = SystemClock.uptimeMillis()
    val eventTime = SystemClock.uptimeMillis() + 100
    val x = 0.0f
    val y = 0.0f
    val metaState = 0
    val motionEvent = MotionEvent.obtain(
            downTime,
            eventTime,
            MotionEvent.ACTION_UP,
            x,
            y,
            metaState
    )

    // Dispatch touch event to view
    dispatchTouchEvent(motionEvent)
}

fun View.scale(expand: Boolean, duration: Long) {
    // Expanding a visible view, collapsing a non-visible one, or starting while an animation is
    // attached returns at once. This stops repeated calls from restarting a running scale.
    if (expand && (visibility == View.VISIBLE || animation != null)) return
    if (!expand && (visibility != View.VISIBLE || animation != null)) return
    val fromX: Float = if (expand) 0.0f else 1.0f
    val toX: Float = if (expand) 1.0f else 0.0f
    val anim = ScaleAnimation(
            fromX, toX,
            fromX, toX,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
    )

    anim.duration = duration
    // fillAfter keeps the final scale after the animation ends, so a collapsed view stays at scale
    // 0 as well as INVISIBLE.
    anim.fillAfter = true
    anim.setAnimationListener(
            object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation?) {
                    if (expand) {
                        visibility = View.VISIBLE
                    }

                    // Attaching the animation here is what the guards above check. It is cleared
                    // in onAnimationEnd.
                    setAnimation(animation)
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    if (!expand) {
                        visibility = View.INVISIBLE
                    }

                    setAnimation(null)
                }
            }
    )

    startAnimation(anim)
}

fun ScrollView.scrollToBottom() {
    // Delta is the last child's bottom plus bottom padding minus the visible bottom. For example,
    // 2000 - (500 + 1000) = 500. An empty ScrollView gives a null child here.
    val lastChild = getChildAt(childCount - 1)
    val bottom = lastChild.bottom + paddingBottom
    val delta = bottom - (scrollY + height)
    smoothScrollBy(0, delta)
}

fun AppCompatImageView.setOrangeTriangle() {
    // RTL layouts get the right-pointing triangle and all other directions get the left one.
    if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
        setImageResource(R.drawable.vc_ic_triangle_right)
    } else {
        setImageResource(R.drawable.vc_ic_triangle_left)
    }
}
