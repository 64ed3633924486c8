package ir.welveto.app.app.chat

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.gone
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

/**
 * Binds one business's answer row on the service-request screen. Every optional view is set both ways, so a recycled holder never
 * keeps the previous row's state.
 */
class RequestResponseViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val context: Context = view.context

    fun bind(message: JMessage, isSameSenderAsPrevious: Boolean, isSameSenderAsNext: Boolean, onTap: () -> Unit, onTapDirectMessage: () -> Unit) {
        // The avatar is requested only when the business has a non-blank hash.
        if (!message.business?.avatar?.hash.isNullOrBlank()) {
            ImageLoader.buildRequest(context, message.business?.avatar?.hash?.toMediaUrl(), "")
                    .into(view.findViewById<ImageView>(ResourceIds.business_imageView))
        } else {
            view.findViewById<ImageView>(ResourceIds.business_imageView).setImageDrawable(null)
        }

        view.findViewById<MyTextView>(ResourceIds.business_name_text).text = message.business?.name
        view.findViewById<MyMediumTextView>(ResourceIds.business_address_text).text = message.business?.regionName
        view.findViewById<MyLightTextView>(ResourceIds.message_received_text).text = message.text
        view.findViewById<MyTextView>(ResourceIds.time_text).text = message.createdAt?.let { DateHelper.formatTime(it) }

        view.findViewById<LinearLayout>(ResourceIds.cvg_message_text).setOnClickListener { onTap() }
        // A row followed by another from the same business uses the secondary bubble background, any
        // other row the primary one.
        view.findViewById<LinearLayout>(ResourceIds.cvg_message_text).setBackgroundResource(if (isSameSenderAsNext) R.drawable.img_bg_chat_received_secondary else R.drawable.img_bg_chat_received_primary)
        // The direct-message button is hidden when the next row is from the same business, so it shows
        // once, on the last row of the run, wired to onTapDirectMessage.
        if (isSameSenderAsNext) {
            view.findViewById<RoundRectView>(ResourceIds.direct_message_container).gone()
        } else {
            view.findViewById<RoundRectView>(ResourceIds.direct_message_container).setOnClickListener { onTapDirectMessage() }
            view.findViewById<RoundRectView>(ResourceIds.direct_message_container).makeVisible()
        }

        // When grouped with the sender's previous message, the business header is hidden to avoid
        // repeating it.
        if (isSameSenderAsPrevious) {
            view.findViewById<ConstraintLayout>(ResourceIds.cvg_business).gone()
        } else {
            view.findViewById<ConstraintLayout>(ResourceIds.cvg_business).makeVisible()
        }

        // This must run after the text assignment above so that the fallback string replaces
        // message.text for unsupported messages.
        if (!message.isSupported()) {
            view.findViewById<MyLightTextView>(ResourceIds.message_received_text).text = getDynamicString(context, R.string.chat_message_not_supported)
            view.findViewById<MyLightTextView>(ResourceIds.message_received_text).visibility = View.VISIBLE
        }
    }
}
