/*
 * Shows one business's profile. The detail response drives the header views (cover, avatar, name,
 * address, services, rating, call and message buttons) and a tabbed pager of sections.
 * resetShowcase reads the business ids from the arguments, builds the nav bars and app-bar fade,
 * creates the feed presenter and subscribes to the detail LiveData, while initViews starts the
 * fetch only when no response is cached yet. Each emission with a business repopulates the header
 * and rebuilds the pager. The selected tab, the tracking flag and the loaded business live in the
 * fragment-scoped view model, so a recreated view restores them.
 */
package ir.welveto.app.app.businessdetail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.postDelayed
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayoutMediator
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.business.about.BusinessPostFragment
import ir.welveto.app.app.businessdetail.sections.BusinessDetailPagerAdapter
import ir.welveto.app.app.review.SubmitReviewViewModel
import ir.welveto.app.app.feed.FeedPostPresenter
import ir.welveto.app.app.reportmenu.ReportMenuFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.models.response.JResBusinessDetail
import ir.welveto.app.util.ShareHelper
import ir.welveto.app.util.changeFontTabs
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getRatingColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.joinWithDotsReversed
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import ir.welveto.app.util.toDynamicString
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import kotlinx.android.synthetic.main.fragment_business_detail.*
import org.koin.android.ext.android.get

class BusinessDetailFragment : BaseFragment(), BusinessPostFragment.Listener {

    companion object {
        /**
         * Both ids go under the keys that resetShowcase reads back; if both are blank there, the
         * fragment pops itself, so the all-default call gives a screen that closes at once.
         */
        fun newInstance(businessId: String = "", businessIdc: String = ""): BusinessDetailFragment {
            val fragment = BusinessDetailFragment()
            val args = Bundle()
            args.putString("bundle_key_business_id", businessId)
            args.putString("bundle_key_business_idc", businessIdc)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to this fragment, so the cached response, selected page and page flag outlive view
     * recreation but not the fragment.
     */
    val businessViewModel: BusinessDetailViewModel by lazy {
        ViewModelProviders.of(this).get(
            BusinessDetailViewModel::class.java
        )
    }

    /**
     * Activity-scoped under a fixed key, so any screen asking the same activity for that key gets
     * this instance; showRate reads its rate.
     */
    val reviewViewModel: SubmitReviewViewModel by lazy {
        ViewModelProviders.of(
            activity!!
        ).get("SubmitReviewViewModel", SubmitReviewViewModel::class.java)
    }

    override fun getScreenNameRes(): Int =
        R.string.screen_business

    override fun getNavigationMode(): Int =
        View.VISIBLE

    override fun getLayoutId(): Int =
        R.layout.fragment_business_detail

    private var businessId: String = ""
    private var businessIdc: String = ""

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // With a cached response the observer redisplays it on subscribe, so only the first view
        // triggers a network fetch and the progress overlay.
        if (businessViewModel.businessDetailResult?.value == null) {
            requestBusinessDetail()
        }
        simple_nav_bar_title_text.text = businessViewModel.businessDetailResult?.value?.result?.business?.name

        ViewCompat.setElevation(image_container, dpToPx(4).toFloat())
    }

    /**
     * Called on each emission that carries a business while the view is ready; a null argument
     * falls back to the view model's business, and the !! throws if both are null.
     */
    private fun setupPagerAndTabs(business: JBusinessDetail?) {
        val tabTitles = activity!!.resources.getStringArray(R.array.business_detail_pages_title)
        // The pager keeps no saved state of its own; the selected page is restored from
        // businessViewModel.selectedPageIndex instead.
        vp_business.isSaveEnabled = false
        vp_business.adapter =
            BusinessDetailPagerAdapter(
                this,
                lifecycle,
                business ?: businessViewModel.business!!,
                businessIdc,
                missingSectionCount < 2
            )
        TabLayoutMediator(tab_businessDetail, vp_business,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                // with only two pages the third title is skipped
                tab.text = toDynamicString(
                    tabTitles[if (vp_business.adapter!!.itemCount == 2 && position == 2) position - 1 else position],
                    context!!
                )
            }).attach()
        // The posted restore runs after the adapter is attached; the safe call covers a view that
        // is gone by then, and false jumps without a scroll animation.
        vp_business.postDelayed(50) {
            vp_business?.setCurrentItem(businessViewModel.selectedPageIndex, false)
        }
        vp_business.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The index is stored 100 ms after selection; a restore that lands on a different
                // page also passes through here and stores the same index.
                vp_business.postDelayed(100) { businessViewModel.selectedPageIndex = position }
            }
        })
        // Runs after attach so the tabs the mediator created get the regular font.
        tab_businessDetail.changeFontTabs(FontCache.loadRegular(context!!))
    }

    /**
     * Count of header sections hidden for the latest response; reset to 0 at each emission before
     * counting and passed to the pager adapter.
     */
    private var missingSectionCount = 0

    private fun observeBusinessDetail() {
        // Bound to the fragment's lifecycle; the progress overlay is hidden on every emission, but
        // an emission without a business changes nothing else.
        businessViewModel.businessDetailResult?.observe(this, Observer<JResponse<JResBusinessDetail>> { response ->
            progress_layout_container.visibility = View.GONE
            if (response?.result?.business != null) {
                businessViewModel.business = response.result?.business!!
                // Kept for tracking and dialing; the !! throws if the business has no id.
                businessId = response.result?.business?.id!!
                missingSectionCount = 0
                // The cover is set only when media is non-empty, always from the first item.
                businessViewModel.business?.media?.let {
                    if (it.isNotEmpty()) {
                        ImageLoader.buildRequest(
                            context!!,
                            (businessViewModel.business?.media?.get(0)?.hash)?.toMediaUrl(),
                            placeholderRes = null
                        ).into(cover_image)
                    }
                }
                ImageLoader.buildRequest(
                    context!!,
                    (businessViewModel.business?.avatar?.hash)?.toMediaUrl(),
                    placeholderRes = R.drawable.img_business_avatar_ph
                ).into(
                    avatar_image
                )
                simple_nav_bar_title_text.text = response.result?.business?.name

                // page works here as a once-flag: 0 means not loaded. It is set before the call
                // so later emissions of the same LiveData skip it.
                if (businessViewModel.page == 0) {
                    businessViewModel.page = 1
                    // Example: first emission sees page 0, sets 1 and tracks; a refetch result
                    // later finds 1 and skips.
                    businessViewModel.trackBusinessOnce(businessId)
                }

                // case of call number for business
                if (response.result?.business?.hasNumber == true) {
                    makeVisible(ll_call_container)
                    // The listener is replaced on each emission, so it always dials the latest id.
                    ll_call_container.setOnClickListener {
                        get<AnalyticsTracker>().trackBusinessDirectCall()
                        businessViewModel.dialBusiness(businessId)
                    }
                } else {
                    missingSectionCount++
                }

                // case of sending direct message to business
                if (businessViewModel.authSession.currentUser?.businesses?.find {
                    it?.id == response.result?.business?.id
                } == null) {
                    ll_direct_container.visibility = View.VISIBLE
                    ll_direct_container.setSafeOnClickListener {
                        EventTracker(appContext).trackEvent(
                            EventTracker.EventType.BUSINESS_DIRECT_MESSAGE,
                            hashMapOf()
                        )
                        if (businessViewModel.authSession.isUserLoggedIn == true) {
                            businessViewModel.findOrCreateDialogWithBusiness(businessViewModel.business?.id ?: "")
                        } else {
                            EventBusPoster.displayGuestAlertDialog(0)
                        }
                    }
                } else {
                    missingSectionCount++
                }

                // The pager is rebuilt only when the view exists; with no view, initViews later
                // relies on the cached response re-emitting.
                if (response.result?.business != null && isViewReady) {
                    setupPagerAndTabs(response.result?.business)
                }

                tv_address.text = businessViewModel.business?.completeRegionString()
                // The location icon follows the address text: hidden when the region string is
                // blank or null.
                if (tv_address.text.isNullOrBlank()) {
                    tv_ic_location.gone()
                } else {
                    makeVisible(tv_ic_location)
                }
                tv_business_name.text = businessViewModel.business?.name
                tv_ic_business_verified.visibility =
                    if (businessViewModel.business?.isVerified == true) View.VISIBLE else View.GONE

                // Service names are collected in the response's order and joined by the helper.
                val services = arrayListOf<String>()
                businessViewModel.business?.services?.forEach {
                    services.add(it.name)
                }
                tv_business_cat.text = joinWithDotsReversed(services)

                // The rating box is made visible only here and in showRate; a null rate leaves it
                // as it was.
                if (businessViewModel.business?.rate != null) {
                    tv_business_rate.text = businessViewModel.business!!.rate.toString().toPersianNum()
                    // The colour comes from the integer part, e.g. 4.7 gives 4 to getRatingColor;
                    // no colour change when that returns null.
                    businessViewModel.business?.rate?.toInt()?.getRatingColor()?.let {
                        tv_business_rate.setTextColor(getColor(this@BusinessDetailFragment, it))
                        ic_business_rate.setTextColor(getColor(this@BusinessDetailFragment, it))
                    }
                    makeVisible(cvg_business_rate)
                }

                // Share and report are wired only once a business has loaded; before that taps on
                // them do nothing from this code.
                nav_bar_share_text.setOnClickListener {
                    shareBusiness(businessViewModel.business?.shareLink)
                }
                nav_bar_report_text.setOnClickListener {
                    openReportScreen()
                }
            }
        })
    }

    private fun requestBusinessDetail() {
        // Uses the current id fields, which resetShowcase fills from the arguments; the overlay
        // stays until the observer's next emission.
        businessViewModel.fetchBusinessDetail(businessId, businessIdc)
        progress_layout_container.visibility = View.VISIBLE
    }

    private fun setupAppBarListener() {
        // verticalOffset runs from 0 (expanded) down to -totalScrollRange (collapsed), so the test
        // means less than a fifth of the range is still showing; e.g. range 500, offset -420 gives
        // 80 < 100 and fades in, offset -300 gives 200 and fades out.
        appBarListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if ((verticalOffset + appBarLayout.totalScrollRange) < appBarLayout.totalScrollRange / 5) {
                // isAnimating keeps the many offset callbacks during a scroll from starting a
                // second fade while one runs; the view is made visible at start so the fade-in is
                // seen.
                if (!isAnimating && (simple_nav_bar_layout_container?.visibility == View.GONE)) {
                    isAnimating = true
                    YoYo.with(Techniques.FadeIn)
                        .withListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                if (simple_nav_bar_layout_container != null) {
                                    simple_nav_bar_layout_container.visibility = View.VISIBLE
                                }
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                isAnimating = false
                            }
                        })
                        .duration(500)
                        .repeat(0)
                        .playOn(simple_nav_bar_layout_container)
                }
            } else if (!isAnimating && simple_nav_bar_layout_container?.visibility == View.VISIBLE) {
                isAnimating = true
                YoYo.with(Techniques.FadeOut)
                    .withListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (simple_nav_bar_layout_container != null) {
                                simple_nav_bar_layout_container.visibility = View.GONE
                            }
                            isAnimating = false
                        }
                    })
                    .duration(500)
                    .repeat(0)
                    .playOn(simple_nav_bar_layout_container)
            }
        }
        // The listener is kept in a field so onDestroy can remove it.
        appBarLayout.addOnOffsetChangedListener(appBarListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // appBarLayout may already be gone with the view, hence the safe call.
        appBarListener?.let { appBarLayout?.removeOnOffsetChangedListener(it) }
        ViewModelProviders.of(activity!!).get("SubmitReviewViewModel", BaseViewModel::class.java)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Pager swiping is turned off on the first page and on for every other position reported by
     * the listener.
     */
    override fun onItemClick(position: Int) {
        if (position != 0)
            vp_business?.isUserInputEnabled = true
        else
            vp_business?.isUserInputEnabled = false
    }

    private var appBarListener: AppBarLayout.OnOffsetChangedListener? = null
    /**
     * Shared by both fade branches and cleared when either animation ends.
     */
    private var isAnimating = false

    /**
     * The transparent nav bar's height is only known at its first pre-draw, so
     * ToolbarOffsetRunnable runs once there to size the fake toolbar's margin; the dummy text then
     * becomes a share icon.
     */
    fun setupNavBar() {
        transparent_nav_bar_layout_container.run {
            OneShotPreDrawListener.add(this, ToolbarOffsetRunnable(this, this@BusinessDetailFragment))
        }
        makeVisible(nav_bar_dummy_text)
        nav_bar_dummy_text.text = getLocalizedString(R.string.icon_share)
        nav_bar_dummy_text.setOnClickListener {
            shareBusiness(businessViewModel.business?.shareLink)
        }
    }

    fun shareBusiness(businessShareLink: String?) {
        val context = appContext
        // The template is null when appContext is null, and both name and link may be null when
        // passed to fillPlaceholders.
        val template = context?.getDynamicString(R.string.tmpl_business_share)
        val content = template.fillPlaceholders(businessViewModel.business?.name, businessShareLink)
        // this.context!! throws if the fragment is detached when share is tapped.
        ShareHelper.shareText(this.context!!, content)
    }

    override fun onScrollButtonClick() {
        // Expands the collapsed header with animation, which also triggers the app-bar listener to
        // fade the compact bar out.
        appBarLayout.setExpanded(true, true)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
    }

    fun openReportScreen() {
        // Reporting needs a logged-in user; guests get the same guest alert as direct messages.
        if (businessViewModel.authSession.isUserLoggedIn == true) {
            push(ReportMenuFragment.newInstance(1, businessViewModel.business?.id ?: ""))
        } else {
            EventBusPoster.displayGuestAlertDialog(0)
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        arguments?.let {
            // Either id alone is enough to load; with no arguments or both ids blank the fields
            // are cleared and the fragment pops, and the setup below still runs.
            if (it.getString("bundle_key_business_id").isNullOrBlank() &&
                it.getString("bundle_key_business_idc").isNullOrBlank()
            ) {
                businessId = ""
                businessIdc = ""
                pop()
            } else {
                businessId = it.getString("bundle_key_business_id") ?: ""
                businessIdc = it.getString("bundle_key_business_idc") ?: ""
            }
        } ?: run {
            businessId = ""
            businessIdc = ""
            pop()
        }

        setupNavBar()
        // The compact bar starts hidden; the app-bar listener fades it in only after the header is
        // mostly scrolled away.
        simple_nav_bar_layout_container.visibility = View.GONE
        setupAppBarListener()
        // The presenter must exist before observeDialogEvents below.
        eventHandler = FeedPostPresenter(this, businessViewModel, true)

        // Subscribing here delivers any cached response at once, which fills the header and pager.
        observeBusinessDetail()

        eventHandler?.observeDialogEvents()
    }

    /**
     * Shows the rating from the shared review view model with the same digits and colour rules as
     * the header; nothing changes when its rate is null.
     */
    fun showRate() {
        reviewViewModel.rate?.let {
            tv_business_rate.text = reviewViewModel.rate!!.rate.toString().toPersianNum()
            reviewViewModel.rate?.let { rate ->
                rate.rate.toInt().getRatingColor()?.let {
                    tv_business_rate.setTextColor(getColor(this@BusinessDetailFragment, it))
                    ic_business_rate.setTextColor(getColor(this@BusinessDetailFragment, it))
                }
            }

            makeVisible(cvg_business_rate)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
