/*
 * Binds one saved address into a list row. The row shows the title, the address text, an optional
 * postal-code line with a gray label and, only in selection mode, a radio icon that reflects
 * isSelected. The address id's hash is the identifier, and the list fragment relies on it when
 * removing rows by a delete result's tag.
 */
package ir.welveto.app.app.address

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone

class AddressItem(data: JAddress, private var selectionMode : Boolean = false) : DataItem<JAddress>(data)
{
	private val typeId = R.id.item_address
	
	private val layoutId = R.layout.item_list_address
	
	init
	{
		// This must match the hash the list fragment computes from a delete result's tag, or
		// removal by identifier finds nothing. A null id hashes to 0.
		identifier = data.id.hashCode().toLong()
	}
	
	override val layoutRes : Int get() = layoutId
	
	
	@SuppressLint("MissingSuperCall")
	override fun bindView(holder : ClickViewHolder, payloads : List<Any>)
	{
		super.bindView(holder, payloads)
		
		// A null or blank title falls back to a localized placeholder string.
		holder.itemView.findViewById<MyTextView>(ResourceIds.tv_title).text = if (data.addressTitle.isNullOrBlank())
		{
			getDynamicString(holder.context, R.string.address_msg_no_address_title)
		} else
		{
			data.addressTitle
		}
		
		holder.itemView.findViewById<MyTextView>(ResourceIds.tv_address).text = data.address
		
		if (!data.postalCode.isNullOrBlank())
		{
			val postalCodeTitle = getDynamicString(holder.context, R.string.address_msg_postal_code)
			val colorizedText = postalCodeTitle + ": " + data.postalCode
			val spannable = SpannableString(colorizedText)
			// The span covers the label plus the colon. For an 11-character label the span is 0 to
			// 12, so the space and the number keep the default color.
			spannable.setSpan(ForegroundColorSpan(getColor(holder.context,R.color.text_grayLight)), 0, postalCodeTitle.length + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
			
			holder.itemView.findViewById<MyTextView>(ResourceIds.tv_postal_code).text = spannable
		} else
		{
			// This is cleared explicitly because recycled rows would otherwise keep a previous
			// address's postal code.
			holder.itemView.findViewById<MyTextView>(ResourceIds.tv_postal_code).text = ""
		}

		// Outside selection mode the radio icon is hidden entirely; only in selection mode is isSelected checked
		// below.
		if (!selectionMode ){
			holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_radio_button).gone()
		}else{
			// The row becomes selectable only when it is bound in selection mode.
			isSelectable = true

			// Orange full icon when isSelected is true, gray empty icon otherwise.
			if (isSelected) {
				holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_radio_button).setTextColor(getColor(holder.context,R.color.text_orange))
				holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_radio_button).text = getDynamicString(holder.context,R.string.icon_radio_button_full)
			} else {
				holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_radio_button).setTextColor(getColor(holder.context,R.color.text_grayLight))
				holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_radio_button).text = getDynamicString(holder.context,R.string.icon_radio_button_empty)
			}
		}
	}
	
	override val type : Int get() = typeId
	
}
