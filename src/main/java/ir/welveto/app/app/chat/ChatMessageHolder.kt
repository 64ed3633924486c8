/*
 * Binds one chat message row inside a RecyclerView list: it sizes image bubbles, fills reply
 * previews and hint-action buttons, and styles the time and seen labels. The visibility flags are
 * set during binding and are read later, when the user long-presses and a popup menu is built from
 * them. Each choice in that popup goes to MessageMenuListener as an item code plus the adapter
 * position. A separate context-menu path filters a menu resource with the same flags.
 */
package ir.welveto.app.app.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.github.florent37.shapeofview.shapes.RoundRectView

import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.CustomTypefaceSpan
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.models.JAction
import ir.welveto.app.models.JMediaInfo
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum

open class ChatMessageHolder(
    v: View,
    val listener: MessageMenuListener? = null
) : ClickViewHolder(v), View.OnCreateContextMenuListener {
    /**
     * These flags are read only when a menu is built, so they must be set during binding, before
     * any long press, to take effect.
     */
    var replyVisible: Boolean = false
    var copyVisible: Boolean = false
    var retryVisible: Boolean = false
    var removeVisible: Boolean = false
    /**
     * The remove entry needs both this and removeVisible, so only the sender's own messages can
     * show it.
     */
    var isOwn: Boolean = false
    /**
     * This is lateinit, so reading it before binding assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var message: JMessage
    var messageId: String = ""

    /**
     * Holds the last popup shown so that attachLongClickListener can dismiss it before rebinding.
     */
    var popupWindow: PopupWindow? = null
    /**
     * This is a second gate on the reply entry, checked together with replyVisible in
     * createPopupWindow.
     */
    var replyAllowed: Boolean = true

    /**
     * Both sizes are read once per holder from dimension resources and used by computeImageSize as
     * the full and half bubble edge.
     */
    private val imageSize = context.resources.getDimension(R.dimen.chat_image_size)
    private val imageSizeHalf = context.resources.getDimension(R.dimen.chat_image_size_half)


    /**
     * Reassigning layoutParams, rather than only changing the width field, makes the view request
     * a new layout with the changed width.
     */
    fun setReplyContainerWidth(replyContainer: View, matchParent: Boolean) {
        val params = replyContainer.layoutParams
        params.width = if (matchParent) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        replyContainer.layoutParams = params
    }


    // Helper pentru calcularea dimensiunii imaginii
    fun computeImageSize(mediaInfo: JMediaInfo, useFullWidth: Boolean): Pair<Float, Float> {
        // Missing dimensions count as 0, and with either one missing a square is returned.
        val width = mediaInfo.w ?: 0
        // The pair is (width, height) in pixels.
        val height = mediaInfo.h ?: 0
        // Example with imageSize 200: w=300 and h=200 gives 300/200=1, which is at most 2, so the
        // result is 200 to 133.3. Integer division truncates, so w=500 and h=200 also counts as at
        // most 2. With w=600 and h=200 the ratio is 3, so the result is 200 to imageSizeHalf.
        if (width == 0 || height == 0) return imageSize to imageSize


        return if (width > height) {
            if (width / height <= 2)
                imageSize to (height.toFloat() / width) * imageSize
            else
                imageSize to imageSizeHalf
        } else if (width < height) {
            // Portrait, e.g. w=200 and h=300: with full width the result is 200 to 300 (the height
            // grows past imageSize), otherwise 133.3 to 200 (the width shrinks).
            if (height / width <= 2) {
                if (useFullWidth)
                    imageSize to (height.toFloat() / width) * imageSize
                else
                    (width.toFloat() / height) * imageSize to imageSize
            } else {
                // Very tall images are capped at twice imageSize in height with full width, or at
                // a fixed half-width box without it.
                if (useFullWidth)
                    imageSize to (imageSize * 2)
                else
                    imageSizeHalf to imageSize
            }
        } else {
            imageSize to imageSize
        }
    }

    /**
     * Ataşează long click listener pentru popup-ul de context menu.
     * Închide popup-ul existent și creează unul nou la long click.
     *
     * @param anchorView Viewul pe care se ancorează popup-ul
     */
    fun attachLongClickListener(anchorView: View) {
        // Închide popup-ul existent dacă este deschis
        popupWindow?.dismiss()

        // Helper pentru a crea long click listener
        fun createLongClickListener(anchor: View): View.OnLongClickListener {
            // A new popup is built on every long press, so it reflects the flags current at that
            // moment; the -30dp offset lifts it up over the bottom of the anchor.
            return View.OnLongClickListener {
                popupWindow = createPopupWindow()
                popupWindow!!.showAsDropDown(anchor, 0, dpToPx(-30))
                // Returning false leaves the long click unconsumed, so the view's default
                // long-click handling can still run.
                false
            }
        }

        // Ataşează listener la anchorView
        anchorView.setOnLongClickListener(createLongClickListener(anchorView))

        // Ataşează listener și la itemView pentru consistency
        itemView.setOnLongClickListener(createLongClickListener(itemView))
    }

    /**
     * Populează containerul cu butoane de acțiune (hint actions).
     * Creează un buton pentru fiecare acțiune din lista de acțiuni,
     * opțional cu wrap_content width.
     *
     * @param container LinearLayout container pentru butoane
     * @param actions Lista de acțiuni de afișat
     * @param wrapContent true pentru wrap_content width
     * @param onActionTap Callback pentru execuția acțiunii
     */
    fun populateActionButtonContainer(
        container: LinearLayout,
        actions: ArrayList<JAction>,
        wrapContent: Boolean = false,
        onActionTap: (JAction) -> Unit
    ) {
        // Clearing first keeps a recycled holder from piling new buttons onto the ones from its
        // previous binding.
        container.removeAllViews()

        actions.forEachIndexed { index, action ->
            val actionView = LayoutInflater.from(context).inflate(
                R.layout.include_chat_hint_action,
                container,
                false
            )

            // Each row is inflated with the container as parent but not attached, so it gets the
            // container's layout params before addView.
            actionView.findViewById<MyLightTextView>(R.id.tv_chat_hint_action).text = action.name

            // The click is set on the rounded shape inside the row, not on the whole inflated row.
            actionView.findViewById<RoundRectView>(R.id.roundView_chat_hint_action)
                .setOnClickListener(ActionClickListener(action, this, container, onActionTap, wrapContent))

            if (wrapContent) {
                // Only the width is overridden; the height and margins from the layout file stay
                // as they are.
                actionView.layoutParams = actionView.layoutParams.apply {
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            container.addView(actionView)
        }
    }

    /**
     * Forwards a tap on one hint button to the caller's callback with that button's action.
     */
    private class ActionClickListener(
        private val action: JAction,
        private val holder: ChatMessageHolder,
        private val container: LinearLayout,
        private val onActionTap: (JAction) -> Unit,
        private val wrapContent: Boolean
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            onActionTap(action)
        }
    }

    /**
     * Bind imagine thumbnail pentru bubble reply.
     * Dacă mesajul are tipul 1 și conține media, încarcă imaginea după hash.
     * Altfel încearcă thumbnail-ul sau ascunde view-ul dacă nu există.
     */
    fun bindReplyImage(reply: JMessage, imageView: ImageView) {
        // Only the first media entry is used, and its hash is turned into a URL with toMediaUrl.
        val hasHashImage = reply.type == JMessage.TYPE_IMAGE && !reply.media.isNullOrEmpty()

        if (hasHashImage) {
            imageView.makeVisible()
            // A fresh empty header map is passed on each load.
            ImageLoader.instance.getPicasso(context, HashMap())
                .load(reply.media!![0].hash?.toMediaUrl())
                .into(imageView)
        } else if (reply.thumbnailLink.isNullOrBlank().not()) {
            imageView.makeVisible()
            ImageLoader.instance.getPicasso(context, HashMap())
                .load(reply.thumbnailLink)
                .into(imageView)
        } else {
            imageView.gone()
        }
    }

    /**
     * Bind textul/preview-ul pentru bubble reply.
     * Pentru mesaje voce construiește un indicator cu durată, altfel afișează textul.
     */
    fun bindReplyText(reply: JMessage, textView: TextView) {
        if (reply.type == JMessage.TYPE_VOICE) {
            textView.text = buildVoiceLabel(reply)
        } else {
            textView.text = reply.text ?: ""
        }
    }

    /**
     * Builds "<duration> <icon>", with the duration formatted by DateHelper and shown in Persian
     * digits. If the duration is missing, the label is just a space and the icon.
     */
    private fun buildVoiceLabel(message: JMessage): SpannableString {
        val duration = message.media?.get(0)?.info?.duration?.let { seconds ->
            DateHelper.formatElapsedTime(seconds)?.let { it.toPersianNum() }
        } ?: ""
        // The spans below cover only the last character, so they assume the microphone icon string
        // is a single character.
        val spannable = SpannableString(duration + ' ' + context?.getDynamicString(R.string.icon_microphone))
        spannable.setSpan(
            CustomTypefaceSpan("sans-serif", FontCache.loadIcon(context)),
            spannable.length - 1,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Enlarges the icon glyph to 1.5 times the surrounding text size.
        spannable.setSpan(RelativeSizeSpan(1.5f), spannable.length - 1, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }


    /**
     * Creează popup-ul cu butoanele cerute. Click-ul pe un buton este transmis către listener.
     */
    private fun createPopupWindow(): PopupWindow {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null root is used because the view's final size comes from the PopupWindow constructor
        // below.
        val popupView = layoutInflater.inflate(R.layout.item_menu_chat_reply, null)

        // The popup is declared before the click lambdas so they capture this variable; it is
        // assigned below before any click can fire, so dismiss reaches the shown window.
        var popup: PopupWindow? = null
        if (replyVisible && replyAllowed) {
            popupView?.findViewById<RelativeLayout>(R.id.cvg_chat_popup_reply)?.makeVisible()
            popupView?.findViewById<RelativeLayout>(R.id.cvg_chat_popup_reply)?.setOnClickListener {
                // Item codes sent to the listener: 0 reply, 1 copy, 2 selection copy, 3 retry, 4
                // remove.
                listener?.onMenuItemClicked(0, adapterPosition)
                popup?.dismiss()
            }
        }

        // Copy and selection copy are shown and hidden together under one flag.
        if (copyVisible) {
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_copy)?.makeVisible()
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_selection_copy)?.makeVisible()
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_copy)?.setOnClickListener {
                listener?.onMenuItemClicked(1, adapterPosition)
                popup?.dismiss()
            }
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_selection_copy)?.setOnClickListener {
                listener?.onMenuItemClicked(2, adapterPosition)
                popup?.dismiss()
            }
        }

        if (retryVisible) {
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_retry)?.makeVisible()
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_retry)?.setOnClickListener {
                listener?.onMenuItemClicked(3, adapterPosition)
                popup?.dismiss()
            }
        }

        if (removeVisible && isOwn) {
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_remove)?.makeVisible()
            popupView?.findViewById<LinearLayout>(R.id.cvg_chat_popup_remove)?.setOnClickListener {
                listener?.onMenuItemClicked(4, adapterPosition)
                popup?.dismiss()
            }
        }

        // Measuring with no limits gives the popup view its natural height, which is used as the
        // window height, while the width comes from a dimension resource.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        popup = PopupWindow(
            popupView, context.resources.getDimension(R.dimen.chat_item_menu_parent_height)
                .toInt(), popupView.measuredHeight
        )
        // A focusable popup with a background can be closed with the back key or a touch outside
        // it.
        popup.isFocusable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // Elevation exists only from Lollipop on, so older devices get a flat popup.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.elevation = dpToPx(10).toFloat()
        }

        return popup
    }

    /**
     * This menu is filtered only by replyVisible, copyVisible and retryVisible; replyAllowed and
     * isOwn are not checked on this path.
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        val mInflater = MenuInflater(this.context)
        mInflater.inflate(R.menu.chat_message, menu)
        if (!replyVisible) menu?.removeItem(R.id.chat_message_reply)
        if (!copyVisible) menu?.removeItem(R.id.chat_message_copy)
        if (!retryVisible) menu?.removeItem(R.id.chat_message_retry)
    }

    /**
     * Dark mode uses black text on the visible rounded badge, while light mode uses 60% white text
     * on the other badge drawable. The seen label is optional and is skipped when null.
     */
    fun toggleTimeAndSeenTextColor(dark: Boolean, container: View, timeText: TextView, seenText: TextView? = null) {
        if (dark) {
            timeText.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            seenText?.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            container.background = ContextCompat.getDrawable(context, R.drawable.sh_rounded_time_chat)
        } else {
            timeText.setTextColor(ContextCompat.getColor(context, R.color.white_transparent_60))
            seenText?.setTextColor(ContextCompat.getColor(context, R.color.white_transparent_60))
            container.background = ContextCompat.getDrawable(context, R.drawable.sh_rounded_time_chat_gone)
        }
    }
}
