package ir.welveto.app.helpers.recycler

import android.view.View

abstract class DataItem<D> constructor(val data: D) : g.f.a.x.a<ClickViewHolder>() {

    /**
     * Every DataItem binds through a plain ClickViewHolder with no click callback.
     */
    override fun H(v: View): ClickViewHolder {
        return ClickViewHolder(v)
    }

}
