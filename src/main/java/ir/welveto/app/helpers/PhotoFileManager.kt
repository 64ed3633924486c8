/*
 * Handles photo files for the app in two layers. The companion launches the image picker (request
 * 10001) and the camera (request 10002), and opens the media editor fragment. It also downscales
 * images to at most 3000 px and writes results into a single cache file, tmp/temp.jpeg, which is
 * exposed through FileProvider. Instance methods work from a Context: they manage the cache
 * folders for photos and audio and save bitmaps as timestamped JPEGs, either in the cache, in a
 * Nimbra folder on external storage, or through MediaStore on Android Q and later.
 */
package ir.welveto.app.helpers

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.events.media.MediaSelectionFragment
import ir.welveto.app.models.view.MediaFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date

class PhotoFileManager(private val context: Context) {
    companion object PhotoFileHelper {
        /**
         * Returns the companion itself.
         */
        val helper get() = this

        /**
         * The HH pattern is 24-hour with only second resolution. Two names made in the same second
         * are equal.
         */
        private val timestamp: CharSequence
            get() = DateFormat.format("MM-dd-yy_HH.mm.ss", Date().time)

        private val appDirectory: File
            get() {
                // Each access checks for the folder and creates it one level below the external
                // storage root when it is missing.
                val dir = File(Environment.getExternalStorageDirectory(), "Nimbra")
                if (!dir.exists()) dir.mkdir()
                return dir
            }

        private fun getCacheTempDirectory(activity: Activity): File {
            // mkdirs runs on every call, so the folder is recreated after the cache has been
            // cleared.
            val f = File(activity.cacheDir, "tmp")
            f.mkdirs()
            return f
        }

        // Fits the image into 3000px on its longer side, returned as (width, height)
        private fun computeScaledSize(height: Int, width: Int): Pair<Int, Int> {
            // With height 4000 and width 3000 the result is (2250, 3000); with 4000 by 6000 it is
            // (3000, 2000); a square image takes the else branch and becomes (3000, 3000).
            val maxSize = 3000
            return when {
                height > width -> Pair(width * maxSize / height, maxSize)
                else -> Pair(maxSize, height * maxSize / width)
            }
        }

        /**
         * The name is fixed, so each camera capture or compress call overwrites the previous temp
         * image.
         */
        private fun getTempFile(activity: Activity): File = File(getCacheTempDirectory(activity), "temp.jpeg")

        private fun createCaptureIntent(context: Context, uri: Uri?): Intent {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // When uri is null no output extra is set; on API 19 and below a non-null uri is then
            // required.
            uri?.let { intent.putExtra(MediaStore.EXTRA_OUTPUT, it) }
            // On API 19 and below the camera apps must be granted access to the output URI explicitly
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                grantUriPermissionsForIntent(context, uri!!, intent)
            }

            return intent
        }

        private fun grantUriPermissionsForIntent(context: Context, uri: Uri, intent: Intent) {
            // Permission is granted to every activity that can handle the intent, because which
            // camera app the user picks is not known in advance.
            val resolvedIntentActivities = context.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            for (resolvedIntentInfo in resolvedIntentActivities) {
                context.grantUriPermission(
                    resolvedIntentInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        fun compressAndSaveImage(activity: Activity, fileUri: Uri, isOrientationChanged: Boolean = false) {
            // The full image is decoded into memory before any size check.
            var bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, fileUri)
            var changed = isOrientationChanged

            // An image larger than 3000 px on either side is scaled down and marked for rewriting,
            // even if the caller passed false.
            if (bitmap.height > 3000 || bitmap.width > 3000) {
                changed = true
                val size = computeScaledSize(bitmap.height, bitmap.width)
                bitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, true)
            }

            // The temp file is written as JPEG at quality 80 only when the image was scaled or its
            // orientation changed; otherwise nothing is written.
            if (changed) {
                val fos = FileOutputStream(getTempFile(activity))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                fos.close()
            }
            bitmap.recycle()
        }

        fun startImagePicker(fragment: Fragment) {
            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
            // The chooser has an empty title, and the result arrives in the fragment's
            // onActivityResult with request code 10001.
            fragment.startActivityForResult(Intent.createChooser(photoPickerIntent, ""), 10001)
        }

        /**
         * The authority must match a FileProvider declared for the app, otherwise getUriForFile
         * throws IllegalArgumentException.
         */
        fun getTempFileUri(activity: Activity): Uri = FileProvider.getUriForFile(activity, "ir.welveto.app", getTempFile(activity))
        
        fun readFileBytes(file: File): ByteArray? {
            // The buffer is sized from the file length at call time; the method returns null when
            // the file cannot be opened or read.
            val size = file.length().toInt()
            val bytes = ByteArray(size)

            try {
                val buf = BufferedInputStream(FileInputStream(file))
                buf.read(bytes, 0, bytes.size)
                buf.close()
                return bytes
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        fun getCropSize(cropRect: Rect, rotation: Int): Pair<Int, Int> {
            // A 400 by 300 crop with rotation 90 yields (300, 400); with 0 or 180 it stays (400,
            // 300).
            return when (isRotated(rotation)) {
                false -> Pair(cropRect.width(), cropRect.height())
                else -> Pair(cropRect.height(), cropRect.width())
            }
        }

        /**
         * Only exactly 90 and 270 count as rotated, so values such as -90 or 450 do not.
         */
        private fun isRotated(rotation: Int): Boolean = rotation != 0 && (rotation == 90 || rotation == 270)


        /**
         * Throws NullPointerException if the fragment's context or activity is null. The result
         * comes back with request code 10002.
         */
        fun startCameraCapture(fragment: Fragment) {
            val context = fragment.context ?: throw NullPointerException()
            val tmpFileUri = fragment.activity?.let { PhotoFileHelper.getTempFileUri(it) } ?: throw NullPointerException()
            // The camera writes the photo into the shared temp file through EXTRA_OUTPUT rather
            // than returning it in the result.
            fragment.startActivityForResult(PhotoFileHelper.createCaptureIntent(context, tmpFileUri), 10002)
        }

        /**
         * Does nothing when the fragment's fragmentManager is null. A null file passes null path
         * and hash on to the fragment.
         */
        fun openMediaEditor(fragment: BaseFragment, file: MediaFile?, isForAvatar: Boolean) {
            val fragmentManager = fragment.fragmentManager
            fragmentManager?.let {
                val frg = MediaSelectionFragment.newInstance(file?.path, file?.hash, isForAvatar)
                val fragmentTransaction = it.beginTransaction()
                fragmentTransaction.add(frg, "")
                // commitAllowingStateLoss lets the add run after state is saved, but the
                // transaction can then be lost on restore.
                fragmentTransaction.commitAllowingStateLoss()
            }
        }

        /**
         * No MIME types are passed, so the scanner infers the type from the file extension; the
         * completion callback ignores its result.
         */
        fun scanMediaFile(context: WeakReference<Context>, path: String) {
            // Lets the media scanner index the file at the given path
            MediaScannerConnection.scanFile(context.get(), arrayOf(path), null) { _: String?, _: Uri? -> }
        }
    }

    private fun createPhotoFile(dir: File?): File {
        val timestamp = PhotoFileHelper.timestamp
        // Names come from the second-resolution timestamp, so a second save in the same second
        // replaces the first file.
        return File(dir ?: getPhotoDirectory("Nimbra photo", false), "$timestamp.jpg")
    }

    private fun getPhotoDirectory(name: String, saved: Boolean): File {
        // Saved photos go under the external Nimbra folder, whose getter creates the parent first,
        // so a single-level mkdir is enough; temporary ones go in the app cache.
        val folder = if (saved) File(PhotoFileHelper.appDirectory, name) else File(context.cacheDir, name)
        if (!folder.exists()) folder.mkdir()
        return folder
    }

    fun clearTempFiles() {
        // The photo folder is created before it is deleted, and both folders are recreated on
        // their next lookup.
        getPhotoDirectory("Nimbra photo", false).deleteRecursively()
        getAudioDirectory().deleteRecursively()
    }

    fun getAudioDirectory(): File = File(context.cacheDir, "Nimbra audio").also { if (!it.exists()) it.mkdir() }

    fun createNoMediaFile() {
        // A .nomedia file tells media scanners to skip the temporary photo folder.
        val file = File(getPhotoDirectory("Nimbra photo", false), ".nomedia")
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun saveBitmap(bitmap: Bitmap, isSaved: Boolean = false): Uri? {
        // Saved photos go to the external Nimbra saved photo folder, and unsaved ones go to the
        // cache photo folder.
        val photoFile = if (isSaved) {
            createPhotoFile(getPhotoDirectory("Nimbra saved photo", true))
        } else {
            createPhotoFile(null)
        } ?: return null

        try {
            // Written as JPEG at quality 90; the file Uri is returned, or null on a write failure.
            val fos = FileOutputStream(photoFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()
            return Uri.fromFile(photoFile)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    fun saveUriAsJpeg(uri: Uri): Uri? {
        val options = BitmapFactory.Options()
        // The bitmap is decoded as mutable, and use closes the stream even when decoding fails.
        options.inMutable = true

        val imageStream = context.contentResolver?.openInputStream(uri)
        val bm = imageStream.use { BitmapFactory.decodeStream(it, null, options) }
        // Data that cannot be decoded yields null; decoded images are saved to the cache, never to
        // the gallery.
        bm?.let { return saveBitmap(bm, isSaved = false) }

        return null
    }

    fun saveBitmapToGallery(bitmap: Bitmap): Uri? {
        // From Q onward the image goes through MediaStore into Pictures/Nimbra/Nimbra saved photo
        // at quality 100; older versions write the file directly via saveBitmap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "${PhotoFileHelper.timestamp}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Nimbra/Nimbra saved photo")
            }
            val contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            // Returns null when MediaStore refuses the insert or no output stream can be opened.
            val bos = contentUri?.let { resolver.openOutputStream(it) } ?: return null
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos?.close()

            return contentUri
        } else {
            return saveBitmap(bitmap, isSaved = true)
        }
    }
}
