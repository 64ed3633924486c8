/*
 * Renders JSpinnerItem names into item_spinner rows for both the closed spinner and its dropdown,
 * reusing recycled rows through a ViewHolder kept in the row's tag. The closed view is the same
 * row with its horizontal padding removed, while the dropdown keeps the layout's padding.
 */
package ir.welveto.app.helpers.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.models.JSpinnerItem

class SpinnerAdapter(
    context: Context,
    resource: Int,
    list: List<JSpinnerItem>
) : ArrayAdapter<JSpinnerItem>(context, resource, list) {


    private var inflater: LayoutInflater? = null
    private var textColor: Int? = null
    private var backgroundColor: Int? = null
    private fun getItemView(view: View?, position: Int): View {
        val item = getItem(position)!!
        val holder: ViewHolder
        val rowView: View
        // A fresh row is inflated without a parent and gets its holder in the tag. A recycled row
        // must have been created by this adapter, or the tag cast fails.
        if (view == null) {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater!!.inflate(R.layout.item_spinner, null, false)
            holder = ViewHolder()
            rowView.tag = holder
            holder.textView = rowView.findViewById<View>(R.id.tv_sppiner) as MyTextView?
        } else {
            rowView = view
            holder = rowView.tag as ViewHolder
        }
        holder.textView?.text = item.name
        textColor?.let {
            holder.textView?.setTextColor(it)
        }
        backgroundColor?.let {
            holder.textView?.setBackgroundColor(it)
        }
        return rowView
    }

    override fun getDropDownView(position: Int, view: View?, parent: ViewGroup?): View {
        return getItemView(view, position)
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v = getItemView(view, position)
        // Only left and right padding are zeroed. Top and bottom keep the row's current values.
        v.setPadding(0, v.paddingTop, 0, v.paddingBottom)
        return v
    }

    private class ViewHolder {
        var textView: MyTextView? = null
    }


}
