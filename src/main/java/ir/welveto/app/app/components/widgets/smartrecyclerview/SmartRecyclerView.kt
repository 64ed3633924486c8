/*
 * A RecyclerView that reacts to scroll deltas. Any single scroll step larger than 30 pixels hides
 * the soft keyboard unless doHideSoftInput is off, and reports the direction to
 * onRangeScrollListener. It also notifies myTouchEventListener when an ACTION_UP passes through
 * touch interception.
 */
package ir.welveto.app.app.components.widgets.smartrecyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.util.hideSoftInput
import kotlin.math.abs

class SmartRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var onRangeScrollListener:RangeScrollListener? = null
    var myTouchEventListener: TouchListener? = null
    var doHideSoftInput = true

    init {
        setupScrollListener()
        // Runs after the field initializer, so the XML attribute overrides the default of true.
        setAttributes(attrs)
    }

    private fun setupScrollListener() {

        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The threshold applies to each callback, not to a running total. A dy of 45 hides
                // the keyboard and calls onScrolledDown, while a dy of -20 does nothing, so a slow
                // scroll in small steps never triggers either.
                if(abs(dy) > 30 && doHideSoftInput)
                    this@SmartRecyclerView.hideSoftInput()
                if (dy < -30) onRangeScrollListener?.onScrolledUp()
                if (dy > 30) onRangeScrollListener?.onScrolledDown()
            }
        })
    }


    private fun setAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.SmartRecyclerView)
            // When the attribute is absent, hiding stays enabled.
            doHideSoftInput = attributes.getBoolean(R.styleable.SmartRecyclerView_srv_hideSoftInput,true)
            attributes.recycle()
        }
    }

    /**
     * Interception sees events only while they are routed toward children. Once the list takes
     * over a drag, later events go to onTouchEvent instead. Returning super's result leaves
     * interception behaviour unchanged.
     */
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        when (e?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_MOVE -> {
            }

            MotionEvent.ACTION_UP -> {
                myTouchEventListener?.onTouchEnd()
            }

            MotionEvent.ACTION_CANCEL -> {
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    interface TouchListener{
        fun onTouchEnd()
    }


}
