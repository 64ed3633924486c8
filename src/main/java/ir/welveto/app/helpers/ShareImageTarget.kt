package ir.welveto.app.helpers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.content.FileProvider
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ir.welveto.app.util.saveAsJpg
import java.io.File
import java.lang.ref.WeakReference

class ShareImageTarget(private val appContext: Context) : Target {


	private val contextRef = WeakReference(appContext)

	override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

	}

	override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

	}

	override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
		if (bitmap == null) return
		val context = contextRef.get() ?: return
		val shareImage = File(getTmpDir(context), "Shared by Example.jpg")
		bitmap.saveAsJpg(70, shareImage)
		val shareIntent = Intent(Intent.ACTION_SEND)
		shareIntent.putExtra(
			Intent.EXTRA_STREAM,
			FileProvider.getUriForFile(context, "ir.welveto.app", shareImage)
		)
		// Lets the receiving app read the content URI without having access to this app's own
		// files.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		shareIntent.type = "image/*"
		context.startActivity(Intent.createChooser(shareIntent, null))
	}

	companion object {
		fun getTmpDir(context: Context): File {
			val dir = File(context.cacheDir, "tmp")
			dir.mkdirs()
			return dir
		}

		fun clearTmpDir(context: Context) {
			getTmpDir(context).deleteRecursively()
		}
	}
}
