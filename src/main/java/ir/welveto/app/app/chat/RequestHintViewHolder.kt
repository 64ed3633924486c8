/*
 * Fills a request-hint row in the chat list with an avatar, title, text and time, plus optional
 * action buttons whose taps go to the caller's callback.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.formatTime
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JRequestHint
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class RequestHintViewHolder(private val view: View) : ChatMessageHolder(view) {

    /**
     * onTap receives the JAction of whichever action button is tapped.
     */
    fun bindHint(hint: JRequestHint, onTap : (action: JAction) -> Unit) {
        // The avatar loads only when the hint has one. Otherwise the image view is cleared.
        hint.avatar?.let { avatar ->
            ImageLoader.setImageSource(context, avatar.hash?.toMediaUrl(), "")
                .into(view.findViewById<AppCompatImageView>(R.id.img_request_hint_avatar))
        }
        // Clearing the image here means the view never keeps an avatar set by an earlier bind.
        if (hint.avatar == null) view.findViewById<AppCompatImageView>(R.id.img_request_hint_avatar).setImageDrawable(null)
            view.findViewById<MyLightTextView>(R.id.tv_request_hint_title).let { textView ->
                textView.text = hint.title
            }
            view.findViewById<MyLightTextView>(R.id.tv_request_hint_description).let { textView ->
                textView.text = hint.text
            }

            // A null createdAt sets the text to null.
            view.findViewById<MyTextView>(R.id.tv_request_hint_time).text = hint.createdAt?.formatTime()

        // Null and empty action lists both hide the action row. Only a non-empty list shows it and
        // passes the container, actions and onTap to the inherited populateActionButtonContainer.
        hint.actions?.let { actions ->
            if (hint.actions?.isNotEmpty() == true) {
                view.findViewById<LinearLayout>(R.id.cvg_msg_received_hint_action).makeVisible()
                populateActionButtonContainer(view.findViewById<LinearLayout>(R.id.cvg_msg_received_hint_action), hint.actions, onActionTap = onTap)
            } else {
                view.findViewById<LinearLayout>(R.id.cvg_msg_received_hint_action).gone()
            }

        } ?: kotlin.run {
            view.findViewById<LinearLayout>(R.id.cvg_msg_received_hint_action).gone()
        }

    }

}
