/*
 * Stores a post's current media slider page on that post each time the slider reports one.
 */
package ir.welveto.app.app.feed.home

import ir.welveto.app.models.JPost

internal class SliderIndexListener(private val post: JPost) : (Int) -> Unit {
    fun setIndex(index: Int) {
        post.mediaSliderIndex = index
    }

    override fun invoke(p1: Int) {
        setIndex(p1)
    }

}
