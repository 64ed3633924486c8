/*
 * Builds map marker bitmaps by stacking three layers in a LayerDrawable and flattening them to one
 * Bitmap: a pin image, a transparent spacer and a bitmap of the label text. The pin is cached as a
 * PNG in the app cache, with one file per text color. The file is written only the first time a
 * color is seen and is decoded from disk on every call.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.toBitmap
import java.io.File
import java.io.FileOutputStream

object MarkerIconFactory {
    val instance get() = this

    private fun getMarkerDirectory(context: Context) = File(context.cacheDir, "markers")
    /**
     * The key is the color in hex from Int.toString(16), so an opaque color, being a negative Int,
     * gives a name with a leading minus sign.
     */
    private fun getMarkerFileName(color: Int) = "marker-${color.toString(16)}.png"
    private fun getMarkerFilePath(context: Context, color: Int): String {
        val dir = getMarkerDirectory(context)
        // Creating the directory here lets both the existence check and the save use the path
        // directly.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, getMarkerFileName(color)).absolutePath
    }

    private fun saveMarkerBitmap(context: Context, bitmap: Bitmap, color: Int): String {
        val path = getMarkerFilePath(context, color)
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return path
    }

    fun createMarkerBitmap(
        context: Context,
        text: String,
        textTypeface: Typeface = FontCache.loadService(context.applicationContext),
        textSize: Int = 20,
        isActive: Boolean = false
    ): Bitmap {
        val contextIns = context.applicationContext
        // The resolved color is both the label color and the cache key, so each of the two states
        // maps to its own pin file.
        val color = ContextCompat.getColor(
            context.applicationContext,
            if (isActive) R.color.text_grayDark_grayLight else R.color.map_marker_default
        )
        val markerFile = File(getMarkerFilePath(context.applicationContext, color))
        var base: Drawable? = null

        // The vector pin is loaded and scaled to 37 by 50 dp only when no cached file exists;
        // otherwise base stays null and the decoded file alone supplies the pin.
        if (!markerFile.exists()) {
            base = AppCompatResources.getDrawable(
                context.applicationContext,
                if (isActive) R.drawable.vc_ic_pin_maincolor_selected else R.drawable.vc_ic_pin_maincolor
            )
            base?.let {
                val sizedBitmap = Bitmap.createScaledBitmap(it.toBitmap(), 37.dpToPx(), 50.dpToPx(), false)
                saveMarkerBitmap(contextIns, sizedBitmap, color)
            }
        }
        val cachedIcon = BitmapFactory.decodeFile(markerFile.absolutePath)?.let {
            BitmapDrawable(Resources.getSystem(), it)
        }

        // The cached pin image takes precedence over the freshly loaded vector
        base = cachedIcon ?: base

        // The spacer is as wide as the pin and twice its height; layer 1 is inset from the bottom
        // by one pin height, so the pin fills the top half and the bottom half stays transparent.
        val back = ShapeDrawable().apply {
            intrinsicWidth = base!!.intrinsicWidth * 1
            intrinsicHeight = base!!.intrinsicHeight * 2
            paint.color = Color.TRANSPARENT
        }

        val textDrawable = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textAlign = Paint.Align.CENTER
            this.textSize = textSize.dpToPx().toFloat()
            this.typeface = textTypeface
        }.let {
            val bounds = Rect()
            it.getTextBounds(text, 0, text.length, bounds)
            // The square's side is 0.78 of the pin width, matching the 0.11 left and right insets
            // of layer 2; a 100 px wide pin gives a 78 by 78 text bitmap.
            val size = ((0.89f * base!!.intrinsicWidth) - (0.11f * base!!.intrinsicWidth)).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                val canvas = Canvas(this)
                // The baseline sits half the text-bounds height below the center, which centers
                // glyphs vertically when the text has no descenders.
                canvas.drawText(text, (size / 2).toFloat(), (size / 2 + bounds.height() / 2).toFloat(), it)
            }.let { textBitmap -> BitmapDrawable(Resources.getSystem(), textBitmap) }
        }

        val drawable = LayerDrawable(arrayOf(back, base!!, textDrawable)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 0, 0, 0, base!!.intrinsicHeight)
            // The insets are fractions of the spacer, which is twice the pin height. A 100 by 135
            // px pin (spacer 100 by 270) gives insets of 11, 10, 11 and 177 px, which leaves a 78
            // by 83 label area near the top of the pin.
            setLayerInset(
                2,
                (0.11f * back.intrinsicWidth).toInt(),
                (0.04f * back.intrinsicHeight).toInt(),
                (0.110000014f * back.intrinsicWidth).toInt(),
                (0.658f * back.intrinsicHeight).toInt()
            )
        }
        return drawable.toBitmap()
    }
}
