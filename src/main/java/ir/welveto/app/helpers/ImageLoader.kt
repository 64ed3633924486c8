/*
 * Builds Picasso image requests from a url, an optional suffix, placeholder and error images, and
 * sizing flags. Requests without extra headers share one lazily created Picasso instance.
 * loadImage and setImageSource are thin wrappers over buildRequest, and load clears an ImageView.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import okhttp3.OkHttpClient

object ImageLoader {
    private const val THUMBNAIL_SIZE = 240
    /**
     * Built on the first header-less getPicasso call and reused afterwards.
     */
    private var picasso: Picasso? = null

    val instance get() = this

    fun getPicasso(context: Context, headers: Map<String, String> = HashMap()): Picasso {
        if (headers.isEmpty()) {
            return picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
        }
        // With headers, a new client and a new Picasso are built on every call and are never
        // cached. The interceptor sets each header on every outgoing request, replacing any value
        // of the same name.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            headers.forEach { (name, value) -> request.header(name, value) }
            chain.proceed(request.build())
        }.build()
        return Picasso.Builder(context.applicationContext).downloader(OkHttp3Downloader(client)).build()
    }

    /**
     * hash is appended to the url (a quality suffix such as "?pt=m500"); a blank url loads nothing.
     */
    fun buildRequest(
        context: Context,
        url: String?,
        hash: String? = null,
        errorDrawable: Int? = null,
        centerCrop: Boolean = false,
        crossFade: Boolean = true,
        isThumbnail: Boolean = false,
        shimmer: Boolean = false,
        placeholder: Int? = null,
        placeHolder: Int? = null,
        placeholderRes: Int? = null,
        defPlace: Int? = null,
        errRes: Int? = null,
        default: String? = null
    ): RequestCreator {
        // Example: url "a.jpg" with hash null and default "?q" loads "a.jpg?q". A null or blank
        // url loads null, which Picasso treats as no image.
        val path = if (url.isNullOrBlank()) null else url + (hash ?: default ?: "")
        val request = getPicasso(context).load(path)
        (placeholder ?: placeHolder ?: placeholderRes ?: defPlace)?.let {
            request.placeholder(it)
            request.error(it)
        }
        (errorDrawable ?: errRes)?.let { request.error(it) }
        if (shimmer) request.placeholder(ColorDrawable(Color.LTGRAY))
        if (centerCrop) request.fit().centerCrop()
        // Thumbnails shrink to fit within 240 by 240 with the aspect ratio kept and are never
        // enlarged: 1000x500 becomes 240x120.
        if (isThumbnail) request.resize(THUMBNAIL_SIZE, THUMBNAIL_SIZE).centerInside().onlyScaleDown()
        if (!crossFade) request.noFade()
        return request
    }

    fun loadImage(context: Context, url: String?, pictureTransformation: Transformation? = null, crossFade: Boolean = true): RequestCreator {
        val request = buildRequest(context, url, crossFade = crossFade)
        pictureTransformation?.let { request.transform(it) }
        return request
    }

    fun setImageSource(context: Context, url: String?, hash: String?) = buildRequest(context, url, hash)

    /** Clears what the view shows and cancels its pending request. */
    fun load(context: Context, imageView: ImageView) {
        getPicasso(context).load(null as String?).into(imageView)
    }
}
