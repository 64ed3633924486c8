package ir.welveto.app.helpers.recycler

import android.view.View
import ir.welveto.app.app.feed.home.PostView

abstract class CardDataItem<D> constructor(val data: D) : g.f.a.x.a<PostView>() {
    /**
     * Binds through a PostView built directly on the item's root view.
     */
    override fun H(v: View): PostView {
        return PostView(v)
    }
}
