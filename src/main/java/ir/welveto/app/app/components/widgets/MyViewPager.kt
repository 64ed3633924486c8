/*
 * A ViewPager whose swiping can be switched off and whose one-argument setCurrentItem follows a
 * smoothScroll setting; both are read from XML, with true as the default.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import ir.welveto.app.R

class MyViewPager(context: Context, set: AttributeSet?) : ViewPager(context, set) {

    /**
     * Only loadAttributes and disablePaging write this, so once paging is disabled, swiping stays
     * off for the pager's life.
     */
    private var pagingEnabled: Boolean = true
    var smoothScroll = true

    init {
        loadAttributes(context, set)
    }

    private fun loadAttributes(context: Context, set: AttributeSet?) {
        if (set != null) {
            val array = context.obtainStyledAttributes(
                set,
                R.styleable.MyViewPager
            )
            pagingEnabled = array.getBoolean(R.styleable.MyViewPager_mvp_pagingEnabled, true)
            smoothScroll = array.getBoolean(R.styleable.MyViewPager_mvp_smoothScroll, true)
            array.recycle()
        }
    }

    fun disablePaging() {
        pagingEnabled = false
    }

    /**
     * When paging is off, both touch methods return false, so the pager neither takes the gesture
     * from its children nor consumes it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return pagingEnabled && super.onTouchEvent(ev)
    }


    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, smoothScroll)
    }

    // Key events never move the pager
    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return false
    }

}
