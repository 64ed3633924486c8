/*
 * FastAdapter item base that keeps a data value and binds rows through a PostViewHolder.
 */
package ir.welveto.app.helpers.recycler

import android.view.View
import ir.welveto.app.app.feed.home.PostViewHolder

abstract class TextDataItem<D> constructor(val data: D) : com.mikepenz.fastadapter.items.AbstractItem<PostViewHolder>() {
    override fun getViewHolder(v: View): PostViewHolder {
        return PostViewHolder(v)
    }
}
