/*
 * Image helpers: loading a drawable with the context's theme, writing a bitmap to a file as JPEG,
 * and drawing a drawable into a new bitmap of its own intrinsic size.
 */
package ir.welveto.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import java.io.File

fun Context.getDrawable(@DrawableRes id: Int): Drawable? {
    return ResourcesCompat.getDrawable(resources, id, theme)
}

fun Bitmap.saveAsJpg(quality: Int, file: File) {
    // use closes the file stream even when compress throws.
    file.outputStream().use { this.compress(Bitmap.CompressFormat.JPEG, quality, it) }
}

fun Drawable.toBitmap(): Bitmap {
    // ARGB_4444 stores four bits per channel, so colors in the result are coarser than in the
    // source drawable.
    val bitmap = Bitmap.createBitmap(
        this.intrinsicWidth,
        this.intrinsicHeight,
        Bitmap.Config.ARGB_4444
    )
    val canvas = Canvas(bitmap)
    // The bounds match the bitmap, so draw fills the whole canvas.
    this.setBounds(0, 0, this.intrinsicWidth, this.intrinsicHeight)
    this.draw(canvas)
    return bitmap
}
