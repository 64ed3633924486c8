/*
 * Shows a fragment as a sheet over a ConstraintLayout. The constructor adds a dim view, a
 * PopupLayout frame and a horizontal guideline to the container. It pins the frame between the
 * guideline and the container's bottom edge, then commits the fragment into the frame. The
 * guideline's percent sets how tall the sheet is, and PopupLayout changes that percent while the
 * user drags. show() builds the popup and adds it to the activity's back stack only if setup
 * succeeded; dismiss() removes the fragment, the back-stack entry and the three added views, then
 * posts a dismissal event.
 */
package ir.welveto.app.app.components

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.util.ViewIdGenerator
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.hideSoftInput

/**
 * Instances come only from show(). startRatio is not kept as a property; it only sets the
 * guideline's first position.
 */
class MyPopup private constructor(
    val fragment: BaseFragment,
    private val fragmentManager: FragmentManager,
    val rootContainer: ConstraintLayout,
    val minRatio: Float,
    startRatio: Float,
    val maxRatio: Float,
    private val backgroundColor: Int?,
    val cancelable: Boolean
) {
    /**
     * The frame keeps a reference back to this popup so it can read the ratios and move the
     * guideline while dragging.
     */
    private val popupLayout: PopupLayout = PopupLayout(rootContainer.context, this)
    private val dimView: View = View(rootContainer.context)
    val guideline: Guideline = Guideline(rootContainer.context)

    init {

        // The listener makes the frame clickable, so taps on its empty area are consumed here and
        // do not fall through to the dim view, which would dismiss the popup.
        popupLayout.setOnClickListener {
            popupLayout.hideSoftInput()
        }
        popupLayout.id = ViewIdGenerator.generateId()

        dimView.setBackgroundColor(
            backgroundColor ?: ContextCompat.getColor(
                rootContainer.context,
                R.color.popup_transparent_tint
            )
        )
        // A tap outside the sheet always hides the keyboard. It dismisses only when the activity
        // does not report the keyboard as open and the popup is cancelable.
        dimView.setOnClickListener {
            dimView.hideSoftInput()
            // This is an unchecked cast, so the fragment must be attached to a BaseActivity when
            // the tap happens, or the cast throws.
            if (!(fragment.activity as BaseActivity)
                    .isKeyboardOpen && cancelable
            ) dismiss()
        }
        // Both added views get the same 4dp elevation, which lifts them above siblings without
        // elevation. The frame is added after the dim view, so it draws on top of it.
        ViewCompat.setElevation(
            dimView,
            4.dpToPxInContext(rootContainer.context).toFloat()
        )
        // The dim view has no id at this point; the loop below assigns one before the constraint
        // set refers to it.
        rootContainer.addView(dimView)

        ViewCompat.setElevation(
            popupLayout,
            4.dpToPxInContext(rootContainer.context).toFloat()
        )

        rootContainer.addView(popupLayout)

        guideline.id = ViewIdGenerator.generateId()
        rootContainer.addView(guideline)
        val params = guideline.layoutParams as ConstraintLayout.LayoutParams
        params.apply {
            // The value is the fraction of the height above the sheet. For example, startRatio 0.5
            // gives 0.5 and the sheet fills the bottom half; startRatio 0 with maxRatio 0.8 gives
            // 0.2, so the sheet fills the bottom 80%.
            guidePercent =
                if (startRatio > 0) 1 - startRatio else 1 - maxRatio
            orientation = ConstraintLayout.LayoutParams.HORIZONTAL
        }
        guideline.layoutParams = params

        // Children without an id get one so the constraint set can address them
        for (i in 0 until rootContainer.childCount) {
            if (rootContainer.getChildAt(i).id == View.NO_ID) {
                rootContainer.getChildAt(i).apply {
                    id = ViewIdGenerator.generateId()
                }
            }
        }

        // The set is built only after every child has an id, since views with View.NO_ID cannot be
        // addressed.
        val currSet = ConstraintSet()
        currSet.clone(rootContainer)

        // A size of 0 means match-constraint, so the frame stretches between the edges it is
        // connected to.
        currSet.constrainWidth(popupLayout.id, 0)
        currSet.constrainHeight(popupLayout.id, 0)
        currSet.connect(dimView.id, ConstraintSet.LEFT, rootContainer.id, ConstraintSet.LEFT)
        currSet.connect(dimView.id, ConstraintSet.RIGHT, rootContainer.id, ConstraintSet.RIGHT)
        currSet.connect(dimView.id, ConstraintSet.BOTTOM, rootContainer.id, ConstraintSet.BOTTOM)
        currSet.connect(dimView.id, ConstraintSet.TOP, rootContainer.id, ConstraintSet.TOP)

        currSet.constrainWidth(popupLayout.id, 0)
        currSet.constrainHeight(popupLayout.id, 0)
        currSet.connect(popupLayout.id, ConstraintSet.LEFT, rootContainer.id, ConstraintSet.LEFT)
        currSet.connect(popupLayout.id, ConstraintSet.RIGHT, rootContainer.id, ConstraintSet.RIGHT)
        currSet.connect(popupLayout.id, ConstraintSet.BOTTOM, rootContainer.id, ConstraintSet.BOTTOM)
        // The frame's top follows the guideline, so changing guidePercent later resizes the sheet
        // without touching these constraints again.
        currSet.connect(popupLayout.id, ConstraintSet.TOP, guideline.id, ConstraintSet.TOP)

        // When there is no explicit start ratio, the left connection is dropped and horizontal
        // bias 1 is set, leaving the right edge as the frame's horizontal anchor.
        if (startRatio == 0F) {

            currSet.clear(popupLayout.id, ConstraintSet.LEFT)
            currSet.setHorizontalBias(popupLayout.id, 1F)

        }

        currSet.applyTo(rootContainer)
        // The fragment is placed into popupLayout by its id. If this throws IllegalStateException,
        // the popup is taken off the back stack, the hosting popup activity is finished without
        // animation, and the added views are removed.
        try {
            // replace() targets the frame's generated id, so the frame must already be in the
            // container, as it is after addView above.
            fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in, R.anim.nothing)
                .replace(popupLayout.id, fragment, "MyPopup")
                .commit()

        } catch (e: IllegalStateException) {
            e.printStackTrace()
            (fragment.activity as? BaseActivity)?.getBackStack()?.remove(this@MyPopup)
            (fragment.activity as? MyPopupActivity)?.finish()
            (fragment.activity as? MyPopupActivity)?.overridePendingTransition(0,0)
            // The views are removed only while still attached; show() later treats a null parent
            // as a failed setup.
            if (popupLayout.parent != null) (popupLayout.parent as ViewGroup).apply {
                removeView(popupLayout)
                removeView(dimView)
                removeView(guideline)
            }
        }
    }

    fun dismiss() {

        // The fragment leaves with slide_out; the empty enter animation applies to nothing,
        // because nothing is added.
        fragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.nothing, R.anim.slide_out)
            .remove(fragment).apply {
                (fragment.activity as? BaseActivity)?.getBackStack()?.remove(this@MyPopup)
                (fragment.activity as? MyPopupActivity)?.finish()
                (fragment.activity as? MyPopupActivity)?.overridePendingTransition(0,0)
                // The views are detached only once the removal has actually run, so the fragment
                // is not left inside a detached frame.
                runOnCommit {
                    if (popupLayout.parent != null) (popupLayout.parent as ViewGroup).apply {
                        removeView(popupLayout)
                        removeView(dimView)
                        removeView(guideline)
                    }
                }
            }.commit()

        // The event is posted as soon as the commit is scheduled, before runOnCommit has removed
        // the views.
        EventBusPoster.popupDismissed()

    }

    companion object {
        @SuppressLint("ResourceType", "ClickableViewAccessibility")
        fun show(
            activity: BaseActivity,
            fragment: BaseFragment,
            fragmentManager: FragmentManager,
            rootContainer: ConstraintLayout,
            minRatio: Float = 0f,
            startRatio: Float = 0f,
            maxRatio: Float,
            backgroundColor: Int? = null,
            cancelable: Boolean = true
        ): MyPopup {
            // The keyboard is hidden before the sheet appears so that it does not cover the new
            // layout.
            activity.hideSoftInput()

            val popup = MyPopup(
                fragment,
                fragmentManager,
                rootContainer,
                minRatio,
                startRatio,
                maxRatio,
                backgroundColor,
                cancelable
            )

            // A null parent means the constructor's catch path has already torn the popup down, so
            // there is nothing to add to the back stack.
            if (popup.popupLayout.parent != null) activity.getBackStack().add(popup)
            return popup
        }
    }

}
