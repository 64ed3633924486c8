/*
 * Turns slider gestures into its optional callbacks: a double tap calls onDoubleClick, and a
 * confirmed single tap passes the current page index and that item's redirectLink to onTap.
 */
package ir.welveto.app.app.components.widgets.mySlider

import android.view.GestureDetector
import android.view.MotionEvent

class SliderGestureListener(private val slider: MySlider) : GestureDetector.SimpleOnGestureListener(){
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (slider.onDoubleClick != null)
            slider.onDoubleClick!!()
        return super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (slider.onTap != null)
            slider.onTap!!(slider.viewPager.currentItem,slider.items[slider.viewPager.currentItem].redirectLink)
        return super.onSingleTapConfirmed(e)
    }

}
