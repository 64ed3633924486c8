/*
 * Alternates the toolbar subtitle between the chat subtitle and the last subtitle through a
 * fade-out, a text swap and a fade-in. The shared subtitleShown flag records which text is
 * showing, so each run flips to the other; as a Ref.BooleanRef it keeps its value between runs.
 * Once the fade-in ends, the fragment's subtitleRunnable, if set, is posted on subtitleHandler 7
 * seconds later; a missing subtitle view stops this chain.
 */
package ir.welveto.app.app.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import kotlin.jvm.internal.Ref

/**
 * SubtitleFadeOutRunnable - Manages subtitle animation cycle with fade transitions.
 *
 * Fade-out step: animates toolbar subtitle text out, swaps between:
 *   - the chat subtitle
 *   - the last subtitle
 * then fades it back in and posts the next cycle after 7 seconds.
 * Uses YoYo animations.
 */
internal class SubtitleFadeOutRunnable(
    private val chatFragment: ChatMessageFragment,
    private val subtitleShown: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        // The view is looked up on every run instead of being kept, because the fragment's view
        // may have been recreated or removed since the last cycle.
        val toolbarSubTitle =
            chatFragment.view?.findViewById<MyLightTextView>(
                ResourceIds.toolbar_sub_title,
            )
        if (toolbarSubTitle != null) {
            YoYo
                .with(Techniques.FadeOut)
                .withListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animator: Animator) {
                        }

                        // This runs after the 2000 ms fade-out, so the text changes only while the
                        // subtitle is faded out.
                        override fun onAnimationEnd(animator: Animator) {
                            // True means the last subtitle is showing, for example true sets the
                            // chat subtitle and clears the flag, and the next run sets the last
                            // subtitle again.
                            if (subtitleShown.element) {
                                chatFragment.view?.findViewById<MyLightTextView>(
                                    ResourceIds.toolbar_sub_title,
                                )?.text = chatFragment.getChatSubTitle()
                                subtitleShown.element = false
                            } else {
                                chatFragment.view?.findViewById<MyLightTextView>(
                                    ResourceIds.toolbar_sub_title,
                                )?.text = chatFragment.getLastSubtitle()
                                subtitleShown.element = true
                            }
                            // The view is looked up again because it may have gone during the
                            // fade-out, in which case the text assignments above were skipped
                            // without effect.
                            val tb =
                                chatFragment.view?.findViewById<MyLightTextView>(
                                    ResourceIds.toolbar_sub_title,
                                )
                            if (tb != null) {
                                YoYo
                                    .with(Techniques.FadeIn)
                                    .withListener(
                                        object : AnimatorListenerAdapter() {
                                            override fun onAnimationStart(animator: Animator) {
                                            }

                                            // If subtitleRunnable is this object, one swap takes
                                            // 2000 ms of fade-out, 2000 ms of fade-in and a 7000
                                            // ms wait, 11 seconds in all.
                                            override fun onAnimationEnd(animator: Animator) {
                                                val subtitleRunnable =
                                                    chatFragment.subtitleRunnable
                                                if (subtitleRunnable != null) {
                                                    chatFragment.subtitleHandler.postDelayed(
                                                        subtitleRunnable,
                                                        7000,
                                                    )
                                                }
                                            }
                                        },
                                    ).duration(2000)
                                    .repeat(0)
                                    .playOn(tb)
                            }
                        }
                    },
                ).duration(2000)
                .repeat(0)
                .playOn(toolbarSubTitle)
        }
    }
}
