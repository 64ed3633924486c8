/*
 * Hosts the popup's fragment and lets the user resize the popup by dragging vertically.
 * dispatchTouchEvent turns vertical finger movement into a new percent for the owning MyPopup's
 * guideline, clamped by minRatio and maxRatio. A downward drag first goes to any nested
 * RecyclerView under the finger that is scrolled away from its top, so the list scrolls back
 * before the sheet shrinks. While the guideline is moving, children receive a cancel instead of
 * the move.
 */
package ir.welveto.app.app.components

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class PopupLayout(
    context: Context,
    val myPopup: MyPopup
) : FrameLayout(context) {

    /**
     * This is captured on each ACTION_DOWN and divides pixel offsets into guideline fractions.
     */
    private var rootHeight = 0

    /**
     * startGuide and startY are the anchor of the current drag; lastY is the last Y at which the
     * sheet moved or the anchor was reset.
     */
    var startGuide = 0F
    var startY = 0
    var lastY = 0

    init {
        // Animates children as they are added to or removed from this frame.
        layoutTransition = LayoutTransition()

    }

    private fun moveGuide(dy: Int): Boolean {
        val params = myPopup.guideline.layoutParams as ConstraintLayout.LayoutParams
        val oldPercent = params.guidePercent
        // The new percent is clamped to [1 - maxRatio, 1 - minRatio]. Example: rootHeight 1000,
        // startGuide 0.2, dy 300 gives 0.5; with minRatio 0.4 the upper bound is 0.6, so dy 500
        // (0.7) stops at 0.6.
        params.guidePercent = min(
            max(
                1 - myPopup.maxRatio,
                startGuide + dy / rootHeight.toFloat()
            ), 1 - myPopup.minRatio
        )
        // Layout params are reassigned, which triggers a relayout, only when the percent actually
        // changed. A false result tells the caller that the drag hit a limit.
        return if (oldPercent != params.guidePercent) {
            myPopup.guideline.layoutParams = params
            true
        } else false
    }

    fun setLastX(x: Int) {
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A zero ratio on either side turns dragging off, and touches pass through unchanged.
        if (myPopup.maxRatio == 0f || myPopup.minRatio == 0f) return super.dispatchTouchEvent(event)

        // Raw screen coordinates are used because the view itself moves while dragging, which
        // would shift any local Y.
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                rootHeight = myPopup.rootContainer.height
                val params = myPopup.guideline.layoutParams as ConstraintLayout.LayoutParams
                startGuide = params.guidePercent
                startY = y
                lastY = y
                return super.dispatchTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {

                    fun scrollInside(v: ViewGroup): Boolean {
                        for (i in 0 until v.childCount) {
                            v.getChildAt(i).let {
                                if (it is RecyclerView) {

                                    val position = IntArray(2)

                                    it.getLocationInWindow(position)

                                    // Only a list under the finger counts. If it is already at its
                                    // top, false lets the drag shrink the sheet.
                                    if (y > position[1] && y < position[1] + it.height) {
                                        if (it.computeVerticalScrollOffset() > 0) {
                                            // The list gets the move and scrolls. The anchor is
                                            // reset to the current position, so a later drag of
                                            // the sheet starts from here without a jump.
                                            super.dispatchTouchEvent(event)
                                            val params = myPopup.guideline.layoutParams as ConstraintLayout.LayoutParams
                                            startGuide = params.guidePercent
                                            setLastX(x)
                                            startY = y
                                            lastY = startY
                                            return true
                                        }
                                        return false
                                    }
                                }
                                if (it is ViewGroup && scrollInside(it)) return true
                            }
                        }
                        return false
                    }
                    // Check if scroll offset of any child RecyclerView is > 0
                    if (y > lastY && scrollInside(this@PopupLayout)) return true

                // Upward moves, or downward moves with no scrolled list, try to move the sheet
                // first. Once the sheet is at a limit, the event goes to the children, so the list
                // scrolls instead.
                if (!moveGuide(y - startY))
                    return super.dispatchTouchEvent(event)
                else {
                    lastY = y
                    // A copy with ACTION_CANCEL is sent so that children drop presses and scrolls
                    // while the sheet moves. The original event is not changed, and the copy is
                    // recycled after use.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                }

                return true
            }
            // CANCEL is passed on so that the children reset their pressed state.
            MotionEvent.ACTION_CANCEL -> {
                return super.dispatchTouchEvent(event)

            }
            MotionEvent.ACTION_UP -> {

                return super.dispatchTouchEvent(event)

            }
            else -> {
                // Any other action, such as an extra pointer going down, is consumed here and
                // never reaches the children.
                return true
            }
        }
    }

}
