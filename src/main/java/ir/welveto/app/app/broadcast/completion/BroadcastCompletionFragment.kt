/*
 * Shows a completion screen built from a JBroadcastComletion passed in the fragment arguments: a
 * title, a description, a remote "sending" Lottie animation and one button per next action. When
 * that animation ends, handleAnimationEnd switches to the "sent" animation, swaps the title,
 * recolours the buttons and wires their clicks. If the animation fails to load, only the
 * recolouring and click wiring happen. The buttons exist from initViews on, but they react to
 * clicks only after the end or failure callback.
 */
package ir.welveto.app.app.broadcast.completion

import android.animation.Animator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieListener
import com.google.android.material.button.MaterialButton
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.models.JBroadcastComletion
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.fromHtml
import ir.welveto.app.util.getColor
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

class BroadcastCompletionFragment : BaseFragment() {

    private lateinit var completionData: JBroadcastComletion

    /**
     * Set by handleAnimationEnd, so the end of the "sent" animation does not reload it or attach
     * click listeners a second time.
     */
    private var animationFinished = false


    companion object Factory {

        /**
         * The argument key must match the one initViews reads, and initViews throws if the data is
         * missing.
         */
        fun newInstance(completionData: JBroadcastComletion): BroadcastCompletionFragment {
            val fragment = BroadcastCompletionFragment()
            val args = Bundle()
            args.apply {
                putParcelable("bundle_key_completion_data", completionData)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The button at child index i opens nextActions[i], so this relies on the container holding
     * only the buttons added by addActionButtons, in list order.
     */
    private fun attachActionListeners() {
        val actionsContainer = requireView().findViewById<LinearLayout>(R.id.cvg_completion_actions)
        for (index in 0 until actionsContainer.childCount) {
            when (val child = actionsContainer.getChildAt(index)) {
                is MaterialButton -> {
                    child.setSafeOnClickListener {
                        // The fragment is popped first; the link opens after a 100 ms delay in
                        // the activity's lifecycleScope.
                        val mainActivity = activity as MainActivity
                        // These values are read into locals before pop(), so the launched block
                        // uses only them and the activity, not the popped fragment.
                        val url = completionData.nextActions?.get(index)?.url!!
                        val deepLinkHandler = get<DeepLinkHandler>()
                        val analyticsTracker = get<AnalyticsTracker>()
                        pop()
                        // The activity's scope is used because the fragment's own scope is
                        // cancelled once the fragment is destroyed after pop().
                        mainActivity.lifecycleScope.launch {
                            // Short pause before opening the action's link
                            delay(100)
                            deepLinkHandler.openUrl(mainActivity, url)
                            analyticsTracker.trackRequestCompletionAction(url)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one button per next action, or none if the list is null, starting gray with white text;
     * applyStyles later gives each button its own colours.
     */
    private fun addActionButtons() {
        completionData.nextActions?.forEach {

            val nextButton = MaterialButton(context!!)

            val lpNext = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lpNext.topMargin = 10.dpToPx()
            nextButton.apply {
                layoutParams = lpNext
                rippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
                setBackgroundColor(getColor(R.color.background_gray))
                typeface = FontCache.loadRegular(context)

                cornerRadius = 10.dpToPx()
                setTextColor(getColor(R.color.white))
                text = it.name
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

            }
            requireView().findViewById<LinearLayout>(R.id.cvg_completion_actions).addView(nextButton)

        }
    }

    /**
     * Replaces the title with titleSent and colours each button from the hex strings of the action
     * at the same index. For example, backColor "1E88E5" becomes "#1E88E5", and Color.parseColor
     * throws on a string it cannot parse.
     */
    private fun applyStyles() {
        val title = requireView().findViewById<MyTextView>(R.id.tv_completion_title)
        title.setText(completionData.titleSent?.fromHtml(), TextView.BufferType.SPANNABLE)

        val actionsContainer = requireView().findViewById<LinearLayout>(R.id.cvg_completion_actions)
        for (index in 0 until actionsContainer.childCount) {
            when (val child = actionsContainer.getChildAt(index)) {
                is MaterialButton -> {
                    child.apply {
                        setBackgroundColor(Color.parseColor("#" + (completionData.nextActions?.get(index)?.backColor)))
                        setTextColor(Color.parseColor("#" + (completionData.nextActions?.get(index)?.textColor)))
                    }
                }
            }
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        // Precondition: the fragment was created through newInstance, otherwise the !! throws.
        completionData = arguments?.getParcelable("bundle_key_completion_data")!!
        val title = requireView().findViewById<MyTextView>(R.id.tv_completion_title)
        title.setText(completionData.title?.fromHtml(), TextView.BufferType.SPANNABLE)
        val description = requireView().findViewById<MyTextView>(R.id.tv_completion_description)
        description.setText(completionData.description?.fromHtml(), TextView.BufferType.SPANNABLE)

        requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                handleAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })


        // On a load failure the animation switch is skipped, but the screen still gets the final
        // title, the colours and working buttons.
        requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).setFailureListener(object : LottieListener<Throwable> {
            override fun onResult(t: Throwable?) {
                applyStyles()
                attachActionListeners()
            }
        })

        requireView().findViewById<LottieAnimationView>(R.id.lottie_completion)?.setAnimationFromUrl(completionData.animationSending)
        // animationSendingCount must be non-null; Lottie's repeatCount is the number of plays
        // after the first.
        requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).repeatCount = completionData.animationSendingCount!!
        addActionButtons()
    }

    // Switches from the "sending" animation to the "sent" one, only once
    private fun handleAnimationEnd() {
        if (!animationFinished) {
            // A count of 0 keeps the current "sending" animation and replays it once more, while
            // null or any other value loads the "sent" animation.
            if (completionData.animationSentCount == null || completionData.animationSentCount != 0) {
                requireView().findViewById<LottieAnimationView>(R.id.lottie_completion)?.setAnimationFromUrl(completionData.animationSent)
            }
            // Only counts above 1 are used as they are: 3 gives repeatCount 3, while null, 0 or 1
            // give 0, a single play.
            if ((completionData.animationSentCount ?: 0) > 1) {
                requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).repeatCount = completionData.animationSentCount!!
            } else {
                requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).repeatCount = 0
            }
            requireView().findViewById<LottieAnimationView>(R.id.lottie_completion).playAnimation()
            applyStyles()
            attachActionListeners()
            animationFinished = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_request_completion
    }

    override fun getLayoutId() = R.layout.fragment_broadcast_completion
}
