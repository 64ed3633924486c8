/*
 * Shows a swipeable image carousel: a ViewPager with a worm-dots indicator, inflated into this
 * RelativeLayout when it is built, whose pages come from SliderAdapter and the items list.
 * configure must be called after construction to load the items, adapter options and callbacks.
 * The page-change listener, the auto-scroll timer and the scrollingByLogic flag work together so
 * that page changes made by the timer keep auto-scroll running, while any other page change stops
 * it. Touches reach a GestureDetector before the pages see them, and onMeasure sizes the view from
 * the aspect ratio.
 */
package ir.welveto.app.app.components.widgets.mySlider

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import java.util.Timer
import java.util.TimerTask

class MySlider(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs) {
    lateinit var viewPager: ViewPager
    var items = arrayListOf<SliderItem>()
    val gestureDetector: GestureDetector
    var enablePinchZoom: Boolean = false
    var onTap: ((imagePosition: Int, clickedPoint: String?) -> Unit)? = null
    var onDoubleClick: (() -> Unit)? = null
    var sliderType: Int? = null

    /**
     * Width divided by height; it is 1 until configure runs, and -1 turns off aspect sizing in
     * onMeasure.
     */
    private var aspectRatio = 1f
    /**
     * True only while AutoScrollTask's posted block changes the page, so onPageSelected can tell
     * the timer's changes from the user's.
     */
    var scrollingByLogic = false
    /**
     * Non-null while auto-scroll is running; onPageSelected checks this to decide whether there is
     * anything to stop.
     */
    var timer: Timer? = null

    private var onPageSelectedListener: ((Int) -> Unit)? = null
    private var onLongPressListener: ((Int) -> Unit)? = null

    init {
        gestureDetector = GestureDetector(context, SliderGestureListener(this))
        initViews()
    }

    /**
     * Replaced on every intercepted event while a long-press listener is set; its task runs on the
     * Timer's own thread, so the listener is called from that thread as well as from the main
     * thread.
     */
    private var idleTimer: Timer = Timer()
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (onLongPressListener != null) {
            // ACTION_DOWN is reported at once, and every event, DOWN included, cancels the
            // previous timer and schedules its own action, so only the last action of a burst is
            // repeated. For example, DOWN, MOVE and UP within a second report DOWN at once and UP
            // one second after the UP.
            if (event?.action == MotionEvent.ACTION_DOWN)
                onLongPressListener?.invoke(event.action)
            // report the action again once the touch has been idle for a second
            idleTimer.cancel()
            idleTimer = Timer()
            val action = event?.action ?: -1
            idleTimer.schedule(object : TimerTask() {
                override fun run() {
                    onLongPressListener?.invoke(action)
                }
            }, 1000L)
        }
        // The detector's result is the intercept decision, so when it returns true the following
        // events go to this view and not to the pages.
        return gestureDetector.onTouchEvent(event)
    }

    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.widget_slider, this, false)
        // Index 0 puts the inflated layout beneath any children already declared on this view.
        addView(layout, 0)
        viewPager = layout.findViewById(R.id.viewPager)
        val wormDotsIndicator = layout.findViewById<MyWormDotsIndicator>(R.id.indicator)

        // Built with the same items list object that configure later clears and refills in place,
        // and with an empty tap callback.
        viewPager.adapter = SliderAdapter(
            context, items, sliderType,
            blurEnabled = false,
            onTap = {}
        )
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // A page change while a timer exists and the flag is false is taken as the user's
                // and ends auto-scroll; the outside listener hears of every change either way.
                if (!scrollingByLogic && timer != null)
                    stopAutoScroll()
                onPageSelectedListener?.invoke(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    fun configure(
        items: List<SliderItem>,
        aspectRatio: Float,
        onTap: ((imagePosition: Int, clickedPoint: String?) -> Unit)? = null,
        sliderType: Int,
        drawable: Drawable? = null,
        autoScroll: Boolean? = false,
        onPageSelectedListener: ((Int) -> Unit)? = null,
        onLongPressListener: ((Int) -> Unit)? = null,
        startPosition: Int? = null,
        blurEnabled: Boolean = false,
        centerCrop: Boolean = false,
        backgroundColor: Int? = null,
        onDoubleClick: (() -> Unit)? = null,
        showIndicatorShade: Boolean = false
    ) {
        this.onTap = onTap
        this.onDoubleClick = onDoubleClick
        this.aspectRatio = aspectRatio
        // Cleared and refilled rather than replaced, so the list handed to SliderAdapter in
        // initViews stays the same object.
        this.items.clear()
        this.items.addAll(items)
        this.sliderType = sliderType
        (viewPager.adapter as SliderAdapter).sliderType = sliderType
        (viewPager.adapter as SliderAdapter).blurEnabled = blurEnabled
        (viewPager.adapter as SliderAdapter).centerCrop = centerCrop
        (viewPager.adapter as SliderAdapter).backgroundColor = backgroundColor
        // Setting the adapter again makes the ViewPager rebuild its pages with the new items and
        // options.
        viewPager.adapter = viewPager.adapter

        findViewById<MyWormDotsIndicator>(ResourceIds.indicator).run {
            setViewPager(viewPager)
            visibility = if (items.size > 1) VISIBLE else GONE
        }
        // Only false cancels the timer, and the field is left set; true and null leave it as it
        // is, because auto-scroll starts only through startAutoScroll.
        if (autoScroll == false)
            this.timer?.cancel()
        this.onPageSelectedListener = onPageSelectedListener
        this.onLongPressListener = onLongPressListener
        // This can fire onPageSelected while scrollingByLogic is false.
        startPosition?.run { viewPager.currentItem = this }
        if (showIndicatorShade)
            findViewById<FrameLayout>(ResourceIds.indicator_shade_view).makeVisible()
        else
            findViewById<FrameLayout>(ResourceIds.indicator_shade_view).gone()
    }

    fun startAutoScroll() {
        // With fewer than two items there is nothing to rotate through.
        if (items.size < 2)
            return
        // The first step comes after 4 seconds, then one every 6 seconds.
        timer = Timer().apply { scheduleAtFixedRate(AutoScrollTask(), 4000, 6000) }
    }

    private inner class AutoScrollTask : TimerTask() {
        override fun run() {
            // The Timer runs on its own thread, so the page change is posted to the main thread,
            // where views may be changed.
            Handler(Looper.getMainLooper()).post {
                scrollingByLogic = true
                // Steps forward and wraps around: with 3 items the pages go 0, 1, 2, 0.
                if (viewPager.currentItem < items.size - 1)
                    viewPager.currentItem = viewPager.currentItem + 1
                else
                    viewPager.currentItem = 0
                scrollingByLogic = false
            }
        }
    }

    fun stopAutoScroll() {
        this.timer?.cancel()
        this.timer?.purge()
        // Set to null so that onPageSelected sees auto-scroll as off.
        this.timer = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // -1 keeps the normal measuring; otherwise height follows the aspect ratio
        if (aspectRatio != -1f) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // For example, a width of 1080 with aspectRatio 1.5 gives a height of 720.
            var height = (width / aspectRatio).toInt()

            // Ratios below 0.5, including 0 and negatives other than -1, give 1.5 × width instead:
            // a width of 1080 with ratio 0.4 would give 2700 but becomes 1620.
            if (aspectRatio < 0.5f) {
                height = (width * 1.5).toInt()
            }

            // Both specs are EXACTLY, so children are measured to the computed box whatever the
            // parent offered.
            val newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
