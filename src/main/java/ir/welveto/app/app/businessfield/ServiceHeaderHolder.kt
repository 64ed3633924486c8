/*
 * Binds a header row in the service list that shows the chain of parent services as a single
 * breadcrumb title, plus one icon and a tap handler. buildTitle joins the names with an arrow
 * glyph drawn in the icon font. findIcon picks the icon from the deepest parent that has one. bind
 * fills the views each time the holder is reused.
 */
package ir.welveto.app.app.businessfield

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyServiceIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.CustomTypefaceSpan
import ir.welveto.app.models.JService
import ir.welveto.app.util.getDynamicString

internal class ServiceHeaderHolder(
    private val rootView: View
) : RecyclerView.ViewHolder(rootView) {

    private val context: Context = rootView.context

    /**
     * Empty list gives "-" and one entry gives its name. For [A, B, C] the result is "A", then the
     * arrow glyph, a space and "B", then the arrow glyph, a space and "C".
     */
    private fun buildTitle(parentList: ArrayList<JService>): CharSequence? {
        return when (parentList.size) {
            0 -> return "-"
            1 -> return parentList[0].name
            else -> {
                var headerTitle: CharSequence? = parentList[0].name
                for (i in 0..parentList.size - 1) {
                    val parent = parentList[i]

                    if (i == 0)
                        continue

                    val t = SpannableString(getDynamicString(context, R.string.icon_arrow_left) + " " + parent.name)
                    // The span covers only index 0 to 1, so only the leading arrow character uses
                    // the icon typeface and the name keeps the normal font.
                    t.setSpan(
                        CustomTypefaceSpan(FontCache.loadIcon(context)),
                        0,
                        1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // TextUtils.concat keeps the spans of each piece, so every arrow keeps its
                    // icon font in the joined title.
                    headerTitle = TextUtils.concat(headerTitle, t)
                }
                return headerTitle
            }
        }
    }

    /**
     * Scans from the last entry back to the first and returns the first non-blank ic. For
     * [A(ic="x"), B(ic=null)] it returns "x"; with no icon at all it returns "".
     */
    private fun findIcon(parentList: ArrayList<JService>): String {
        for (i in parentList.size - 1 downTo 0) {
            val parent = parentList[i]
            if (!parent.ic.isNullOrBlank())
                return parent.ic!!
        }
        return ""
    }

    fun bind(parentList: ArrayList<JService>, onTap: () -> Unit) {
        rootView.findViewById<MyTextView>(ResourceIds.service_name_text).text = buildTitle(parentList)
        rootView.findViewById<MyServiceIconTextView>(ResourceIds.service_icon).text = findIcon(parentList)
        rootView.findViewById<LinearLayout>(ResourceIds.searched_service_header_container).setOnClickListener {
            onTap()
        }
    }
}
