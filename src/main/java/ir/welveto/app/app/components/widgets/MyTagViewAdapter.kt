/*
 * Binds each tag to a row, choosing its colors by selection state and sending taps back by
 * position. Colors in tagViewColor are resolved through ContextCompat.getColor, so they are color
 * resource ids; MyTagView may swap tagViewColor between updates.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.models.TagViewColorData

class MyTagViewAdapter(private val context: Context, val items: ArrayList<MTagItem>, var tagViewColor: TagViewColorData, private val onClick: ((position: Int) -> Unit)?) : RecyclerView.Adapter<TagViewHolder>() {

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val item = items[position]
        holder.subContainer.setBackgroundColor(ContextCompat.getColor(context, if (item.selected) tagViewColor.backgroundSelected else tagViewColor.background))
        holder.roundRect.setBorderColor(ContextCompat.getColor(context, if (item.selected) tagViewColor.borderSelected else tagViewColor.border))
        // An empty icon string hides the icon view instead of leaving blank space.
        if (item.icon.isNotEmpty()) {
            holder.iconView.text = item.icon
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setTextColor(ContextCompat.getColor(context, if (item.selected) tagViewColor.iconSelected else tagViewColor.icon))
        } else {
            holder.iconView.visibility = View.GONE
        }
        holder.nameView.text = item.name
        val textColor = ContextCompat.getColor(context, if (item.selected) tagViewColor.textSelected else tagViewColor.text)
        holder.nameView.setTextColor(textColor)
        // The arrow always shares the name's text color.
        holder.arrowView.setTextColor(textColor)
        // Position is captured at bind time; MyTagView only appends or trims at the end and
        // rebinds changed rows, so captured positions stay current.
        holder.roundRect.setOnClickListener { onClick?.invoke(position) }
        // Raises selected tags by 4 pixels of elevation.
        ViewCompat.setElevation(holder.roundRect, if (item.selected) 4f else 0f)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.widget_tag_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
