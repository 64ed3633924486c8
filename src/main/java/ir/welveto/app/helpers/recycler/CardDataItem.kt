/*
 * FastAdapter item base that stores a data value and binds each row through a PostView holder.
 */
package ir.welveto.app.helpers.recycler

import android.view.View
import ir.welveto.app.app.feed.home.PostView

abstract class CardDataItem<D> constructor(val data: D) : com.mikepenz.fastadapter.items.AbstractItem<PostView>() {
    override fun getViewHolder(v: View): PostView {
        return PostView(v)
    }
}
