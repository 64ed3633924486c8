/*
 * Binds a JBanner into a feed row that holds both an image view and a Lottie view, showing exactly
 * one of them, and forwards the banner link on tap.
 */
package ir.welveto.app.app.feed.home

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import ir.welveto.app.R
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JBanner
import ir.welveto.app.util.gone
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.visible

/**
 * ViewHolder for a banner view.
 * @param view The view to display.
 */
class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bindBanner(data: JBanner, onBannerClicked: (String?) -> Unit) {

        // Media takes precedence, so a banner with both media and an animation shows only the
        // image.
        if(data.media != null){
            // Each branch sets the visibility of both views, since a recycled holder may still
            // show the other kind from a previous banner.
            gone(itemView.findViewById(R.id.lottie_banner))
            visible(itemView.findViewById(R.id.img_banner))

            ImageLoader.buildRequest(itemView.context, data.media?.hash?.toMediaUrl(), "", R.drawable.img_bg_business_cover_ph, false).into(itemView.findViewById<ImageView>(R.id.img_banner))

        }else{
            visible(itemView.findViewById(R.id.lottie_banner))
            gone(itemView.findViewById(R.id.img_banner))

            itemView.findViewById<LottieAnimationView>(R.id.lottie_banner).setAnimationFromUrl(data.animation)
            itemView.findViewById<LottieAnimationView>(R.id.lottie_banner).playAnimation()

        }


        itemView.setOnClickListener {
            onBannerClicked(data.link)
        }
    }
}
