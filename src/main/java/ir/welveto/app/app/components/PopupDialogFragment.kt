/*
 * Dialog that pages through slides in a ViewPager with a worm-dots indicator, under either one
 * page button or a list of action buttons. newInstance packs the settings into a Bundle, and
 * onCreateView reads them back into fields before onViewCreated builds the adapter and picks a
 * mode. In single-button mode the button reads Next on each page except the last. On the last page
 * it opens popupAction's url through DeepLinkHandler and dismisses. In list mode each button runs
 * its JAction through ActionClickListener.
 */
package ir.welveto.app.app.components

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.app.PopupSlideFragment
import ir.welveto.app.app.components.widgets.MyButton
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.models.JAction
import ir.welveto.app.models.Popup.JPopupAction
import ir.welveto.app.models.Popup.JPopupSlide
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.android.synthetic.main.dialog_popup.*
import kotlinx.android.synthetic.main.dialog_popup.view.*
import org.koin.android.ext.android.get

class PopupDialogFragment : DialogFragment() {
    companion object {
        /**
         * Create a new instance of DialogFragment, provided slide
         */
        fun newInstance(cancelable: Boolean, slide: ArrayList<JPopupSlide>, actions: JPopupAction?, actionList: ArrayList<JAction>?) =
                PopupDialogFragment().apply {
                    // The settings are kept in arguments rather than fields so they survive the
                    // system recreating the fragment, and they are read back under the same Tags
                    // keys.
                    arguments = Bundle().apply {
                        putBoolean(Tags.BUNDLE_CANCEL, cancelable)
                        putParcelableArrayList(Tags.BUNDLE_SLIDE, slide)
                        putParcelable(Tags.BUNDLE_ACTIONS, actions)
                        putParcelableArrayList(Tags.BUNDLE_ACTION_LIST, actionList)
                    }
                }
    }

    // init essential values
    private var slides: List<JPopupSlide> = ArrayList()
    /**
     * Title and url for the last-slide button. When null, the button text is null and an empty url
     * is opened.
     */
    private var popupAction: JPopupAction? = null
    /**
     * When non-empty, this replaces the single page button with one button per action.
     */
    private var actionList: ArrayList<JAction>? = null

    object Tags {
        const val BUNDLE_CANCEL = "bundle_cancel"
        const val BUNDLE_SLIDE = "bundle_slide"
        const val BUNDLE_ACTIONS = "bundle_actions"
        const val BUNDLE_ACTION_LIST = "bundle_action_list"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // extract arguments
        arguments?.apply {
            isCancelable = getBoolean(Tags.BUNDLE_CANCEL)
            // The !! makes a missing slide list fail here, so newInstance must always supply one.
            slides = getParcelableArrayList(Tags.BUNDLE_SLIDE)!!
            popupAction = getParcelable(Tags.BUNDLE_ACTIONS)
            actionList = getParcelableArrayList(Tags.BUNDLE_ACTION_LIST)
        }
        return inflater.inflate(R.layout.dialog_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.vp_popup.adapter = SlidePagerAdapter(childFragmentManager, slides)
        view.myWormDotsIndicator.setViewPager(view.vp_popup)
        // A single slide has no progress to show, so the indicator is hidden.
        if (slides.size == 1) {
            view.myWormDotsIndicator.gone()
        }

        val nextButtonClickListener = NextClickListener(view)
        if (actionList?.isNotEmpty() == true) {
            addActionButtons()
        } else {
            // The page listener is registered only after this, so the first page's button is bound
            // here directly.
            bindPageButton(0, view, nextButtonClickListener)
        }

        view.vp_popup.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Rebinding happens only in single-button mode. With an action list, the same
                // buttons stay on every page.
                if (actionList == null || actionList.isNullOrEmpty()) {
                    // bind button
                    bindPageButton(position, view, nextButtonClickListener)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    inner class SlidePagerAdapter(fm: FragmentManager, private val slideList: List<JPopupSlide>) : FragmentPagerAdapter(fm) {
        /**
         * One PopupSlideFragment is created per slide when the adapter is built, and getItem
         * returns these same instances by position.
         */
        private val fragments: List<PopupSlideFragment> = createFragments()

        private fun createFragments(): List<PopupSlideFragment> {
            val list = ArrayList<PopupSlideFragment>()
            slideList.forEach { slide ->
                list.add(PopupSlideFragment.newInstance(slide))
            }
            return list
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return slideList.size
        }
    }

    private fun bindPageButton(position: Int, view: View, nextButtonClickListener: View.OnClickListener) {
        // bind button
        if (position == slides.lastIndex) {
            // for last slide
            view.btn_popup.text = popupAction?.title
            view.btn_popup.setSafeOnClickListener {
                // The cast throws if the host activity is not a MainActivity. A null url is passed
                // as an empty string.
                get<DeepLinkHandler>().openUrl((activity as MainActivity), popupAction?.url
                        ?: "")
                dismiss()
            }

        } else {
            view.btn_popup.text = context?.getDynamicString(R.string.act_next)
            // Each rebind replaces the earlier listener, so swiping back from the last slide
            // restores plain paging.
            view.btn_popup.setOnClickListener(nextButtonClickListener)
        }
        view.btn_popup.makeVisible()

    }

    private fun addActionButtons() {
        // Clears earlier buttons so a repeated call doesn't duplicate them.
        cvg_action_list.removeAllViews()
        actionList?.forEach {
            val btn = MyButton(context!!)
            // Fixed width of 200dp converted to pixels, with the height following the text.
            val layoutParams = LinearLayout.LayoutParams(200.dpToPx(), LinearLayout.LayoutParams.WRAP_CONTENT)
            btn.layoutParams = layoutParams
            btn.text = it.name
            btn.setTextColor(getColor(context!!, R.color.text_white_black))
            ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(getColor(context!!, R.color.background_orange)))

            btn.setSafeOnClickListener(ActionClickListener(it, this))
            cvg_action_list.addView(btn)
        }
        // The scroll container is made visible only in list mode. In single-button mode it stays
        // as the layout declares it.
        scroll_view_action_list.makeVisible()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
