/*
 * Fills one list row with a social connection's account name, the given media name and the avatar,
 * then wires two callbacks. A tap on the main container reports the connection through onTap, and
 * a finger lifted inside the delete view reports it through onDeleteTap. Each bind replaces both
 * listeners, so a recycled row always reports the connection it was bound to last.
 */
package ir.welveto.app.app.events.social

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.social.JSocialConnection

class SocialConnectionViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    fun bind(
        socialConnection: JSocialConnection,
        socialMediaName: String,
        onTap: (JSocialConnection) -> Unit,
        onDeleteTap: (JSocialConnection) -> Unit
    ) {
        itemView.findViewById<MyTextView>(ResourceIds.social_account_name_text).setText(socialConnection.info.user.fullName)
        itemView.findViewById<MyLightTextView>(ResourceIds.social_account_type_text).setText(socialMediaName)

        ImageLoader.buildRequest(context, socialConnection.info.user.profilePicture, "").into(itemView.findViewById<ImageView>(
            ResourceIds.avatar_imageView))
        // A fresh listener holding this connection is attached on every bind, replacing the one
        // left from the row's previous item.
        itemView.findViewById<ConstraintLayout>(ResourceIds.primary_layout_container).setOnClickListener(
            ClickListener(
                onTap,
                socialConnection
            )
        )
        itemView.findViewById<MyIconTextView>(ResourceIds.delete_text).setOnTouchListener(TouchListener(onDeleteTap, socialConnection))
    }

    private class ClickListener(
        private val onTap: (JSocialConnection) -> Unit,
        private val connection: JSocialConnection
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            onTap(connection)
        }
    }

    private class TouchListener(
        private val onDeleteTap: (JSocialConnection) -> Unit,
        private val connection: JSocialConnection
    ) : View.OnTouchListener {
        /**
         * Calls onDeleteTap once per gesture, when the finger is lifted inside the view. The down
         * is consumed so that the rest of the gesture reaches this view; a swipe is still taken by
         * the SwipeRevealLayout, which sends this view a cancel instead of an up.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            // The up only counts inside the view's own bounds, from 0 to width and 0 to height.
            // For example, on a 40 px wide view an up at x = 45 is ignored.
            if (view != null && event != null && event.actionMasked == MotionEvent.ACTION_UP &&
                event.x >= 0f && event.x <= view.width && event.y >= 0f && event.y <= view.height
            ) {
                onDeleteTap(connection)
            }
            return event?.actionMasked == MotionEvent.ACTION_DOWN
        }
    }

    fun getItemView(): View = itemView

}
