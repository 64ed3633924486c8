/*
 * Shows a list of showcase items one at a time, each as an OverlayView that masks its target view
 * and carries a panel built by ShowcaseViewBuilder. Dismissing an overlay moves displayIndex
 * forward and calls displayShowcase again, until the end of the list runs onComplete and removes
 * the cover view. The companion keeps a count of displays for each scenario in ShowcaseStore, and
 * toggleCoverView reads it to decide whether to add a cover view. parentView must be a ViewGroup,
 * because views are added to it and removed from it by tag.
 */
package app.showcase.ui

import android.animation.LayoutTransition
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.res.OverlayView
import app.showcase.model.ShowcaseData
import app.showcase.model.ShowcaseItemData
import app.showcase.util.CoverViewFactory
import app.showcase.util.ShowcaseStore
import app.showcase.util.ScreenUtils
import app.showcase.util.hideSoftInput
import app.showcase.util.toPx

class ShowcaseController(
    private val parentView: View,
    private val showcaseData: ShowcaseData
) {

    interface ShowcaseScenario {
        fun key(): String
        fun getMaxCount(): Int
    }

    /**
     * Index of the next item to show; it only ever increases, so one controller walks through its
     * list once.
     */
    private var displayIndex: Int = 0

    companion object ShowcaseHelper {
        fun shouldDisplay(
            context: Context,
            scenario: ShowcaseScenario
        ): Boolean {
            // A missing key counts as zero displays, so with a max of 2 the counts 0 and 1 return
            // true and 2 returns false.
            val displayCount = ShowcaseStore(context).getDisplayedShowcases()[scenario.key()]
                    ?: 0

            return displayCount < scenario.getMaxCount()
        }

        fun incrementDisplayCount(
            context: Context,
            scenario: ShowcaseScenario
        ): Boolean {
            // The whole stored map is read, changed and written back; at the limit nothing is
            // written and false is returned, e.g. max 2 with stored 1 gives 2 and true, and the
            // next call gives false.
            val displayedList = ShowcaseStore(context).getDisplayedShowcases()
            val displayCount = displayedList[scenario.key()] ?: 0
            if (displayCount < scenario.getMaxCount()) {
                displayedList[scenario.key()] = displayCount + 1
                ShowcaseStore(context).setDisplayedShowcases(displayedList)
                return true
            }

            return false
        }

        /**
         * A count above 1 drops by one; a count of 1, 0 or a missing key removes the entry, so no
         * zero counts are stored.
         */
        private fun decrementDisplayCount(
            context: Context,
            scenario: ShowcaseScenario
        ) {
            val displayedList = ShowcaseStore(context).getDisplayedShowcases()
            val displayCount = displayedList[scenario.key()] ?: 0
            if (displayCount > 1) {
                displayedList[scenario.key()] = displayCount - 1
            } else {
                displayedList.remove(scenario.key())
            }
            ShowcaseStore(context).setDisplayedShowcases(displayedList)
        }

        fun hasShowcaseView(view: View) = view.findViewWithTag<View>("showcase_view_tag") != null

        fun removeCoverView(parentView: View) {
            (parentView as ViewGroup).removeView(parentView.findViewWithTag<View>("showcase_cover_view_tag"))
        }
    }

    /**
     * @param scenario defines the Showcase-Scenario
     * @param showcaseItemDataList lists the showcase definitions. First come, first serve.
     * @param onComplete optional onComplete callback for the last showcase-view
     */
    fun displayShowcase(
        scenario: ShowcaseScenario,
        showcaseItemDataList: ArrayList<ShowcaseItemData>,
        fragment: Fragment,
        onComplete: (() -> Unit)?
    ) {
        if (displayIndex <= (showcaseItemDataList.size - 1)) {

            val showcase = showcaseItemDataList[displayIndex]
            showcase.action?.invoke()

            val context = parentView.context
            val overlay = OverlayView(context)
            overlay.layoutTransition = LayoutTransition()
            overlay.overlayListener = object: OverlayView.OverlayListener {
                override fun onShown() {}

                // Each dismissal advances the index and recurses, so the items appear in list
                // order with one overlay per call.
                override fun onDismissed() {
                    displayIndex += 1
                    displayShowcase(scenario, showcaseItemDataList, fragment, onComplete)
                }

            }

            val targetView: View = showcase.view
            val maskPadding = showcase.cutoutPadding?.toPx
            val cornerRadius = showcase.cutoutCornerRadiusDP.toPx
            val targetViewMaskColor = showcaseData.overlayColor
            val targetViewMaskAlpha = showcaseData.overlayAlpha

            overlay.setup(
                view = targetView,
                padding = maskPadding,
                cornerRadius = cornerRadius,
                tint = targetViewMaskColor,
                alpha = targetViewMaskAlpha
            )

            val text = showcase.text
            // Only the last item gets the done label; with 3 items, indices 0 and 1 show next and
            // index 2 shows done.
            val buttonText = if (displayIndex < showcaseItemDataList.size - 1) {
                showcaseData.buttonTextNext
            } else {
                showcaseData.buttonTextDone
            }

            val closeListener = DismissListener(overlay)

            // A target in the upper half gives isBottom true, so the panel is anchored to the
            // bottom edge, away from the target.
            ShowcaseViewBuilder(parentView.context).addShowcaseView(
                overlay = overlay,
                isBottom = ScreenUtils.isInUpperHalf(showcase.view),
                showcaseData = showcaseData,
                text = text,
                buttonText = buttonText,
                listener = closeListener
            )

            // When the fragment is not visible, the overlay is built but never attached, so the
            // sequence stops at this item.
            if (fragment.isVisible) {
                if ((parentView as ViewGroup).findViewWithTag<View>("showcase_view_tag") == null) {
                    parentView.addView(overlay)
                }
                parentView.hideSoftInput()

                // Undo the display if the fragment is gone shortly after showing
                Handler().postDelayed({
                    // Half a second after attaching, a fragment that is no longer visible has its
                    // overlay and cover view removed and one display count taken back.
                    if (!fragment.isVisible) {
                        overlay.dismiss()
                        removeCoverView(parentView)
                        decrementDisplayCount(parentView.context, scenario)
                    }
                }, 500)
            }
        } else {
            onComplete?.invoke()
            removeCoverView(parentView)
        }
    }

    /**
     * Shows/hides cover-view.
     * Depends on the possible amount of views defined by [scenario]
     *
     * @param context Any context
     * @param scenario Defines the possible amount of showcases to be displayed
     * @param shouldShowcase Flag if the showcase should currently be displayed
     *
     * @param onShowcaseDisplay Callback to display the showcase views
     */
    fun toggleCoverView(
        context: Context,
        scenario: ShowcaseScenario,
        shouldShowcase: Boolean,
        onShowcaseDisplay: () -> Unit
    ) {
        // The cover view is added at most once, and only while the scenario is under its limit and
        // shouldShowcase is true; otherwise it is removed.
        val coverView = parentView.findViewWithTag<View>("showcase_cover_view_tag")
        if (shouldDisplay(context, scenario) && shouldShowcase) {
            if (coverView == null) {
                (parentView as ViewGroup).addView(
                    CoverViewFactory.createCoverView(context)
                )
            }

        } else {
            removeCoverView(parentView)
        }

        // This runs whenever shouldShowcase is true, even if the scenario has reached its limit.
        if (shouldShowcase) onShowcaseDisplay.invoke()
    }

}
