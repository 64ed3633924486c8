/*
 * Recycler row for an empty state, bound into item_list_empty with an optional icon glyph or
 * image, a message and an action button. In every resource argument, zero means "not set." A zero
 * message or button resource hides that view. A zero color leaves whatever color the layout
 * already has.
 */
package ir.welveto.app.helpers.recycler

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.material.button.MaterialButton
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.util.getDynamicString

/**
 * The item carries no data of its own, so it passes null to DataItem and gives all of its content
 * through these resource ids.
 */
class EmptyItem(
    @DrawableRes
    private val imageRes: Int = 0,
    @ColorRes
    private val backgroundColor: Int = R.color.background_white_garyDark,
    @StringRes
    private val iconRes: Int = 0,
    @ColorRes
    private val iconColor: Int = R.color.text_grayLight,
    @StringRes
    private val messageRes: Int = 0,
    @ColorRes
    private val messageColor: Int = R.color.text_grayLight,
    @StringRes
    private val buttonTextRes: Int = 0,
    @ColorRes
    private val buttonTextColor: Int = 0,
    @ColorRes
    private val buttonTintColor: Int = R.color.background_blue

) :
    DataItem<Nothing?>(null) {
    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // The icon text view is shown only when an icon string resource is given.
        val iconState = if (iconRes == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The image is shown only when iconRes is zero, whatever imageRes holds, so an icon always
        // takes the place of the image.
        val imageState = if (iconRes == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (iconRes != 0)
            // The text is cleared when iconRes is zero, so a recycled view does not keep a glyph
            // left over from an earlier bind.
            holder.itemView.findViewById<MyIconTextView>(R.id.icon)!!.setText(iconRes)
        else
            holder.itemView.findViewById<MyIconTextView>(R.id.icon)!!.text = null
        if (iconColor != 0)
            holder.itemView.findViewById<MyIconTextView>(R.id.icon)!!
                .setTextColor(ir.welveto.app.util.getColor(holder.context, iconColor))
        holder.itemView.findViewById<MyIconTextView>(R.id.icon)!!.visibility = iconState
        if (imageRes != 0)
            holder.itemView.findViewById<ImageView>(R.id.image)!!.setImageResource(imageRes)
        else
            holder.itemView.findViewById<ImageView>(R.id.image)!!.setImageResource(0)
        holder.itemView.findViewById<ImageView>(R.id.image)!!.visibility = imageState
        // The background has a non-zero default, so it is painted unless the caller passes 0 on
        // purpose.
        if (backgroundColor != 0)
            holder.itemView.findViewById<LinearLayout>(R.id.parent_view)!!
                .setBackgroundColor(
                    ir.welveto.app.util.getColor(
                        holder.context,
                        backgroundColor
                    )
                )
        if (messageRes != 0) {
            // The message text comes from getDynamicString and not from a plain getString.
            holder.itemView.findViewById<MyMediumTextView>(R.id.msg_text)!!
                .text = holder.context.getDynamicString(
                messageRes
            )
            if (messageColor != 0)
                holder.itemView.findViewById<MyMediumTextView>(R.id.msg_text)!!
                    .setTextColor(ir.welveto.app.util.getColor(holder.context, messageColor))
            holder.itemView.findViewById<MyMediumTextView>(R.id.msg_text)!!.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<MyMediumTextView>(R.id.msg_text)!!.visibility = View.GONE
        }
        if (buttonTextRes != 0) {
            holder.itemView.findViewById<MyMaterialButton>(R.id.action_button)!!.text =
                holder.context.getDynamicString(buttonTextRes)

            // buttonTextColor defaults to 0, so by default the button keeps the text color that
            // its layout gives it.
            if (buttonTextColor != 0)
                holder.itemView.findViewById<MyMaterialButton>(R.id.action_button)!!
                    .setTextColor(
                        ir.welveto.app.util.getColor(
                            holder.context,
                            buttonTextColor
                        )
                    )

            if (buttonTintColor != 0)
                // The tint is wrapped in a single-color ColorStateList, so every button state gets
                // the same background color.
                holder.itemView.findViewById<MyMaterialButton>(R.id.action_button)!!
                    .backgroundTintList =
                    ColorStateList.valueOf(
                        ir.welveto.app.util.getColor(
                            holder.context,
                            buttonTintColor
                        )
                    )

            holder.itemView.findViewById<MaterialButton>(R.id.action_button)!!.visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<MaterialButton>(R.id.action_button)!!.visibility = View.GONE
        }
    }


    /**
     * The layout res and the type id together tell FastAdapter how to inflate and tell apart this
     * row kind.
     */
    override val layoutRes: Int = R.layout.item_list_empty

    override val type: Int
        get() = R.id.item_empty
}
