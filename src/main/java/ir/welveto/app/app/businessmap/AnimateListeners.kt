package ir.welveto.app.app.businessmap

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Runs onEnd once the hide animation of the business list has finished.
 */
internal class AnimateHideListener(private val onEnd: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }
}

/**
 * Runs onEnd once the show animation of the business list has finished.
 */
internal class AnimateShowListener(private val onEnd: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }
}
