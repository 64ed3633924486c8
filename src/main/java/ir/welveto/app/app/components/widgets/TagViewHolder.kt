/*
 * Holds a tag row's views, looked up once when the row is created so binding needs no searching.
 * Each lookup uses !!, so a layout missing any of these ids throws at creation.
 */
package ir.welveto.app.app.components.widgets

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView

class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * roundRect is the tapped view and carries the border and elevation.
     */
    val roundRect: RoundRectView = view.findViewById<RoundRectView>(R.id.vwTagItem)!!
    val subContainer: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.constraint_tag_sub_container)!!
    val iconView: MyIconTextView = view.findViewById<MyIconTextView>(R.id.tvIcon)!!
    val nameView: MyTextView = view.findViewById<MyTextView>(R.id.tvName)!!
    val arrowView: MyIconTextView = view.findViewById<MyIconTextView>(R.id.tvArrow)!!
}
