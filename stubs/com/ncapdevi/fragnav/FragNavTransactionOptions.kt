// Stand-in for com.ncapdevi.fragnav.FragNavTransactionOptions (FragNav 3.x, not served by any registry here).
package com.ncapdevi.fragnav

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes

class FragNavTransactionOptions private constructor(builder: Builder) {
    @AnimatorRes
    @AnimRes
    val enterAnimation = builder.enterAnimation
    @AnimatorRes
    @AnimRes
    val exitAnimation = builder.exitAnimation
    @AnimatorRes
    @AnimRes
    val popEnterAnimation = builder.popEnterAnimation
    @AnimatorRes
    @AnimRes
    val popExitAnimation = builder.popExitAnimation
    val allowStateLoss = builder.allowStateLoss

    /**
     * This builder takes only the four animations and allowStateLoss, while FragNav's own builder
     * also takes shared elements, a transition and other options.
     */
    class Builder {
        var enterAnimation: Int = 0
        var exitAnimation: Int = 0
        var popEnterAnimation: Int = 0
        var popExitAnimation: Int = 0
        var allowStateLoss = false

        fun customAnimations(@AnimatorRes @AnimRes enterAnimation: Int, @AnimatorRes @AnimRes exitAnimation: Int,
                             @AnimatorRes @AnimRes popEnterAnimation: Int, @AnimatorRes @AnimRes popExitAnimation: Int): Builder {
            this.popEnterAnimation = popEnterAnimation
            this.popExitAnimation = popExitAnimation
            this.enterAnimation = enterAnimation
            this.exitAnimation = exitAnimation
            return this
        }

        fun allowStateLoss(allow: Boolean): Builder {
            allowStateLoss = allow
            return this
        }

        fun build(): FragNavTransactionOptions = FragNavTransactionOptions(this)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
