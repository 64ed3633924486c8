/*
 * FastAdapter item base holding one data value and binding rows through ClickViewHolder.
 */
package ir.welveto.app.helpers.recycler

import android.view.View

abstract class DataItem<D> constructor(val data: D) : com.mikepenz.fastadapter.items.AbstractItem<ClickViewHolder>() {

    override fun getViewHolder(v: View): ClickViewHolder {
        return ClickViewHolder(v)
    }

}
