/*
 * Picasso target that saves a loaded bitmap to the gallery through PhotoFileManager, passes the
 * saved path to PhotoFileManager.scanMediaFile and shows a success toast. The context is held
 * weakly. Each step returns early if the context has been cleared or the save gives no usable
 * path.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.Toast
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ir.welveto.app.R
import ir.welveto.app.util.getDynamicString
import java.io.File
import java.lang.ref.WeakReference

class ImageSaveTarget(private val contextRef: WeakReference<Context>) : Target {

	override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

	}

	override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
		if (bitmap == null || contextRef.get() == null)
			return
		val photoManager: PhotoFileManager = PhotoFileManager(contextRef.get()!!)
		val uri = photoManager.saveBitmapToGallery(bitmap)
		if(uri == null || uri.path.isNullOrBlank() || contextRef.get() == null )
			return
		PhotoFileManager.scanMediaFile(contextRef, uri.path ?: "")
		Toast.makeText(contextRef.get(), contextRef.get()!!.getDynamicString(R.string.act_save_image_success), Toast.LENGTH_LONG).show()
	}

	override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

	}

	companion object {
		fun getTmpDir(context: Context): File {

			// Creates the cache tmp folder if it is absent; clearTmpDir deletes it along with its
			// contents, and the next getTmpDir call recreates it.
			val dir = File(context.cacheDir, "tmp")
			dir.mkdirs()
			return dir
		}

		fun clearTmpDir(context: Context) {
			getTmpDir(context).deleteRecursively()
		}
	}
}
