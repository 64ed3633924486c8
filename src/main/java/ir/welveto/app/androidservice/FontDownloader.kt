/*
 * Downloads fonts one at a time from a map passed in the start intent, keyed by type with a file
 * path as value, writing each into app-private storage and recording it through FontManager.
 * fontTypeKeys holds the still-pending type keys in a fixed order, and loadNextFont drops keys
 * missing from the map and starts the first one present. cacheFont on success and removeFont on
 * failure both drop that key and call continueOrStop. That call starts the next font or, once no
 * keys are left, posts the completion event and stops the service. One Volley queue is created
 * lazily and stopped in onDestroy.
 */
package ir.welveto.app.androidservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.ByteArrayRequest
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.FontManager

import java.io.FileOutputStream

class FontDownloader : Service() {

    private var fonts: HashMap<String, String>? = null
    private var fontTypeKeys = arrayListOf<String>()
    private var requestQueue: RequestQueue? = null

    @Suppress("UNCHECKED_CAST")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        fonts = intent?.getSerializableExtra("fonts") as? HashMap<String, String>
        // Resets the pending list on each start; the order here is the download order.
        fontTypeKeys = arrayListOf("light", "regular", "medium", "bold", "icon", "service")
        if (fonts.isNullOrEmpty())
            stopSelf()
        else
            loadNextFont()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun loadNextFont() {
        if (fontTypeKeys.isEmpty())
            return
        val iterator = fontTypeKeys.iterator()
        while (iterator.hasNext()) {
            val typeKey = iterator.next()
            // fonts is set to a non-empty map before the first call and is only shrunk afterwards,
            // so the !! holds here.
            if (fonts!!.containsKey(typeKey)) {
                downloadFont(typeKey to fonts!![typeKey]!!)
                return
            }
            // A present key stays in the list until cacheFont or removeFont drops it, while an
            // absent key is dropped here. With the map {regular, bold}, light is removed and
            // regular is started.
            iterator.remove()
        }
        // this will run if any of available font type keys doesnt exists in font intent key
        if (fontTypeKeys.isEmpty())
            continueOrStop()
    }

    private fun continueOrStop() {
        if (fontTypeKeys.isEmpty()) {
            EventBusPoster.fontDownloadCompleted()
            stopSelf()
        }
        else
            loadNextFont()
    }

    private fun removeFont(font: Pair<String, String>) {
        fonts?.remove(font.first)
        fontTypeKeys.remove(font.first)
        continueOrStop()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun downloadFont(font: Pair<String, String>) {
        // An already downloaded font skips the network and goes straight to cacheFont.
        if (FontManager(this).isFontDownloaded(font)) {
            this.cacheFont(font)
            return
        }
        val url = "${ApiEndpoints.fontBaseUrl}/${font.second}"
        val request = ByteArrayRequest(Request.Method.GET, url, Response.Listener { response ->
            if (response == null)
                return@Listener
            var outputStream: FileOutputStream?
            try {
                val fileName = FontManager.extractFileName(font.second)
                // create or replace the font file
                outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)
                outputStream?.use { it.write(response) }
                this.cacheFont(font)
            }
            catch (e: Exception) {
                // A write failure drops this font and moves on, the same as a network error does.
                this.removeFont(font)
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            this.removeFont(font)
            error.printStackTrace()
        }, HashMap())
        // Reuses one request queue for all fonts.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(applicationContext, HurlStack())
        requestQueue?.add(request)
    }

    private fun cacheFont(font: Pair<String, String>) {
        FontManager.saveDownloadedFont(applicationContext, font)
        fonts?.remove(font.first)
        fontTypeKeys.remove(font.first)
        continueOrStop()
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

}
