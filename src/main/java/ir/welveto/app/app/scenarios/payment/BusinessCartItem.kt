/*
 * Binds one business's cart summary into a recycler row: the name, item count, total price with
 * currency, up to three thumbnails, a two-line delivery price and a verified mark. bindView drives
 * the binding and calls addPictures and bindDeliveryPrice. Every view is looked up again on each
 * bind. Visibility is set on both branches of each check, so a reused row never keeps state from
 * earlier data.
 */
package ir.welveto.app.app.scenarios.payment

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import io.github.florent37.shapeofview.shapes.RoundRectView

import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.LocaleManager
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.formatPrice
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.pxToDp
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum

class BusinessCartItem(data: CartSharedPref.BusinessCart) :
    DataItem<CartSharedPref.BusinessCart>(data) {


    override val layoutRes: Int = R.layout.item_payment_order
    override val type: Int = R.id.item_payment_order


    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // The business is nullable; a null business or name leaves the text empty.
        holder.itemView.findViewById<MyTextView>(R.id.txt_business_name).text =
            data.business?.name

        // show count
        holder.itemView.findViewById<MyTextView>(R.id.txt_order_count).text =
            data.count.toString()
        // show total price
        holder.itemView.findViewById<MyTextView>(R.id.txt_order_total_price).text =
            data.totalPrice.toString().addCurrency(
            holder.context
        )
        // add up to three pictures
        addPictures(
            holder.context,
            holder.itemView.findViewById(R.id.rv_order_image)
        )
        // add delivery price
        bindDeliveryPrice(
            holder.context, data.deliveryPrice,
            holder.itemView.findViewById(R.id.txt_delivery_price)
        )

        // The icon is shown only when isVerified is exactly true; a null business or a false flag
        // hides it.
        if (data.business?.isVerified == true) {
            holder.itemView.findViewById<MyIconTextView>(R.id.tv_ic_business)
                .setVerifiedIcon(holder.context)
            holder.itemView.findViewById<MyIconTextView>(R.id.tv_ic_business)
                .makeVisible()
        } else {
            holder.itemView.findViewById<MyIconTextView>(R.id.tv_ic_business)
                .gone()
        }


        // The overflow count is the number of pictures beyond the three thumbnails. With 5
        // pictures it shows "2" and both labels are shown below; with 3 or fewer the computed text
        // is hidden.
        holder.itemView.findViewById<TextView>(R.id.txt_image_count)
            .text = (data.pictures.size - 3).toString()

        if (data.pictures.size > 3) {
            holder.itemView.findViewById<MyTextView>(R.id.txt_image_count).makeVisible()
            holder.itemView.findViewById<MyTextView>(R.id.txt_plus_count).makeVisible()
        } else {
            holder.itemView.findViewById<MyTextView>(R.id.txt_image_count).gone()
            holder.itemView.findViewById<MyTextView>(R.id.txt_plus_count).gone()

        }

    }

    /**
     * This method is used to bind delivery price
     */
    private fun bindDeliveryPrice(context: Context, deliveryPrice: Long, textView: TextView) {

        // The view stays hidden while its text is built and is shown again at the end.
        textView.gone()

        val orderInfoDeliveryMessage = getDynamicString(context, R.string.buy_info_msg_delivery_price)
        // With a positive price, for example 12000, the text becomes the title, a line break, the
        // formatted price in Persian digits and the currency. Zero or negative prices take the
        // else branch.
        val deliveryPriceText = SpannableString(
            if (deliveryPrice > 0)
                orderInfoDeliveryMessage +
                        " \n " + deliveryPrice.formatPrice().toPersianNum() +
                        " " + getDynamicString(context, R.string.msg_currency)
            else {
                // When there is no price, the second line depends on layout direction: a fixed
                // literal when RTL, "--" when not RTL.
                if (LocaleManager(context).isRtl()) orderInfoDeliveryMessage +
                        " \n" + "رایگان"
                else {
                    orderInfoDeliveryMessage +
                            " \n --"
                }
            }
        )
        // The span end is exclusive. A title of length 10 tints characters 0 to 9, while the line
        // break and the second line keep the view's own color.
        deliveryPriceText.setSpan(
            ForegroundColorSpan(getColor(context, R.color.text_grayDark_grayLight)),
            0,
            orderInfoDeliveryMessage.length, // only the title part is colored
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textView.text = deliveryPriceText
        textView.makeVisible()
    }

    /**
     * This is in dp and is applied equally to all four thumbnail corners.
     */
    private val cornerRadiusDp = 5f

    private fun addPictures(context: Context, pictureList: LinearLayoutCompat) {
        // Reused holders still hold the previous row's thumbnails, so without this clear the
        // pictures would pile up on every bind.
        pictureList.removeAllViews()
        // take copes with fewer than three pictures; an empty list adds no views.
        val imgListSlice = data.pictures.take(3)
        imgListSlice.forEach { picture ->
            val businessImage = RoundRectView(context).apply {
                setBottomLeftRadiusDp(cornerRadiusDp)
                setBottomRightRadiusDp(cornerRadiusDp)
                setTopLeftRadiusDp(cornerRadiusDp)
                setTopRightRadiusDp(cornerRadiusDp)
                setPadding(5.pxToDp(), 5.pxToDp(), 5.pxToDp(), 5.pxToDp())
            }
            val image = ImageView(context).apply {
                // Each thumbnail is a fixed 50dp square, center-cropped so pictures of any aspect
                // ratio fill it.
                layoutParams = LinearLayout.LayoutParams(50.dpToPx(), 50.dpToPx())
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            picture.hash?.toMediaUrl().let {
                // The image loads asynchronously into the view after it has been added to the row.
                ImageLoader.getPicasso(context).load(it).into(image)
            }
            businessImage.addView(image)
            pictureList.addView(businessImage)
        }
    }

}
