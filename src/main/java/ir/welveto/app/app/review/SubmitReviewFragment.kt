/*
 * Lets the user pick a happy, neutral or sad rating, type optional text and submit it for the
 * business whose id arrives in the fragment arguments. State lives in an activity-scoped
 * SubmitReviewViewModel, so it outlives this fragment and is shared with any other fragment in the
 * activity that asks for the same key. The icon click handlers store the rating, the submit button
 * checks it and calls the view model, and observeRateResult reacts to the request's loading,
 * success and error states.
 */
package ir.welveto.app.app.review

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_p_submit_review.*
import org.koin.android.ext.android.get

class SubmitReviewFragment : BaseFragment() {

    val viewModel by lazy {
        ViewModelProviders.of(activity!!).get("SubmitReviewViewModel", SubmitReviewViewModel::class.java)
    }


    /**
     * Each emission is acted on only when getContentIfNotHandled returns a value. Loading shows
     * the progress overlay and both other outcomes hide it.
     */
    private fun observeRateResult() {
        viewModel.reviewApi?.rateLiveData?.observe(this, Observer {
            if (it != null) {

                it.getContentIfNotHandled()?.let {
                    when (it) {
                        is ApiResult.Loading -> {
                            transparent_progress_layout_container.makeVisible()
                        }
                        is ApiResult.Success -> {
                            transparent_progress_layout_container.gone()
                            val resReview = it.response
                            // On success the returned rate is stored, and if it is present it is
                            // posted with the business id. Analytics are tracked either way, with
                            // the current business id or an empty string when there is none.
                            viewModel.submittedRate = resReview.result
                            if (viewModel.submittedRate != null) {
                                EventBusPoster.businessRateSubmitted(viewModel.businessId to viewModel.submittedRate!!)
                            }
                            get<AnalyticsTracker>().trackBusinessReview(appHelper.business?.id
                                    ?: "", viewModel.businessId)

                            // A non-blank server message is shown in a dialog before the popup is
                            // closed.
                            it.response.message?.let {
                                if (it.isNotBlank()) {
                                    (activity as BaseActivity).showInfoDialog(it)
                                }
                            }
                            (activity as BaseActivity).onPopupClosedClick(View(context))
                        }
                        is ApiResult.Error -> {
                            transparent_progress_layout_container.gone()
                        }
                    }
                }

            }
        })
    }


    /**
     * Every title goes back to gray, so only the tapped one is colored afterwards.
     */
    private fun resetTitleColors() {
        val grayColor = ContextCompat.getColor(context!!, R.color.text_grayDark_grayLight)
        title_happy_text.setTextColor(grayColor)
        title_neutral_text.setTextColor(grayColor)
        title_sad_text.setTextColor(grayColor)

    }

    /**
     * Ratings map to 5, 3 and 1, and -1 means nothing is picked. For example, tapping neutral sets
     * rating to 3, dims every child of the icon container to 0.5, then sets the neutral title and
     * icon back to 1 and colors that title.
     */
    private fun setupRateIcons() {

        setRateIconsAlpha(0.5f)

        icon_happy_text.setOnClickListener {
            resetTitleColors()
            viewModel.rating = 5
            setRateIconsAlpha(0.5f)
            title_happy_text.alpha = 1f
            icon_happy_text.alpha = 1f
            title_happy_text.setTextColor(ContextCompat.getColor(context!!, R.color.RateSubmitHappy))
        }

        icon_neutral_text.setOnClickListener {
            resetTitleColors()
            viewModel.rating = 3
            setRateIconsAlpha(0.5f)
            title_neutral_text.alpha = 1f
            icon_neutral_text.alpha = 1f
            title_neutral_text.setTextColor(ContextCompat.getColor(context!!, R.color.RateSubmitNeutral))
        }

        icon_sad_text.setOnClickListener {
            resetTitleColors()
            viewModel.rating = 1
            setRateIconsAlpha(0.5f)
            title_sad_text.alpha = 1f
            icon_sad_text.alpha = 1f
            title_sad_text.setTextColor(ContextCompat.getColor(context!!, R.color.RateSubmitSad))
        }

    }


    /**
     * Sets the same alpha on each direct child of rate_icon_container_constraint.
     */
    private fun setRateIconsAlpha(f: Float) {
        val rateIconsContainer = rate_icon_container_constraint
        for (i in 0 until rateIconsContainer.childCount) {
            rateIconsContainer.getChildAt(i).alpha = f
        }
    }


    private fun setupSubmitButton() {
        submit_button.setOnClickListener {
            if (validateRating()) {
                // The review text is trimmed before it is sent, and the stored businessId is sent
                // with it.
                viewModel.submitReview(viewModel.rating, review_text_edit_text.text.toString().trim())
            }
        }
    }

    /**
     * Blocks the request and shows a toast while rating is still -1.
     */
    private fun validateRating(): Boolean {
        if (viewModel.rating == -1) {
            Toast.makeText(context, getLocalizedString(R.string.submit_rate_invalid_input), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }


    /**
     * The view model belongs to the activity and keeps its values after this fragment is gone, so
     * rating is reset here so the next opening starts with no choice made.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.rating = -1
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        if (arguments == null||arguments?.getString("bundle_key_business_id") == null ){
            pop()
        }

        // The observer is registered before the submit button is wired, so a result cannot come in
        // before something is listening.
        observeRateResult()

        viewModel.businessId = arguments!!.getString("bundle_key_business_id")!!
        setupSubmitButton()
        setupRateIcons()
    }


    override fun getTitleRes(): Int = R.string.title_submit_review
    override fun getLayoutId(): Int = R.layout.fragment_p_submit_review
    override fun getSubtitleRes(): Int = R.string.sub_title_submit_review
    /**
     * Resizes the layout when the keyboard opens, so the text field and button stay reachable.
     */
    override fun getSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

}
