/*
 * Keeps a map from font key to file name in app config preferences and builds Typefaces from it.
 * syncDownloadedFonts reconciles that map with the server's map from key to URL and reports
 * whether downloads are needed. saveDownloadedFont records each finished download, and
 * loadTypeface chooses a downloaded file, a bundled asset, or the system default. A file name is
 * the last "/" segment of a URL, so two URLs that end in the same name count as one file.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.graphics.Typeface
import ir.welveto.app.models.local.AppConfigSharedPref
import org.koin.core.KoinComponent
import org.koin.core.get

class FontManager(private val context: Context) : KoinComponent {

    fun loadTypeface(fontKey: String, fontNameConstant: String): Typeface {
        // The asset is used only when the stored name's last segment exactly equals
        // fontNameConstant. A missing or different name falls back to the downloaded file, and a
        // null from that path falls back to the default typeface.
        val loadedTypeface = getDownloadedFileName(fontKey).let { downloadedFileName ->
            if (
                downloadedFileName.isNullOrBlank() ||
                downloadedFileName.lastPathSegment() != fontNameConstant
            ) {
                loadTypefaceFromFile(fontKey)
            } else {
                Typeface.createFromAsset(context.assets, fontNameConstant)
            }
        }

        return loadedTypeface ?: Typeface.defaultFromStyle(Typeface.NORMAL)
    }

    fun loadTypefaceFromFile(fontKey: String): Typeface? {
        val fn = getDownloadedFileName(fontKey)
        return if (fn.isNullOrBlank()) null
        else {
            val fileName = FontFileNames.extractFileName(fn)
            Typeface.createFromFile(context.getFileStreamPath(fileName))
        }
    }

    fun saveDefaultFontNames() {
        val appConfigSharedPref = AppConfigSharedPref(context)

        val defaultFontNames = hashMapOf(
            "regular" to "IRANSansMobile(FaNum).ttf",
            "light" to "IRANSansMobile(FaNum)_Light.ttf",
            "medium" to "IRANSansMobile(FaNum)_Medium.ttf",
            "bold" to "IRANSansMobile(FaNum)_Bold.ttf",
            "icon" to "icomoon410.ttf",
            "service" to "service.ttf",
        )

        // Replaces the whole stored map, so recorded downloads under any other keys are discarded.
        appConfigSharedPref.downloadedFontFileNames = defaultFontNames
    }


    fun isFontDownloaded(fontUrlItem: Pair<String, String>): Boolean {
        val appSharedPref = AppConfigSharedPref(context)
        val fontFileNames = appSharedPref.downloadedFontFileNames


        val fileName = FontFileNames.extractFileName(fontUrlItem.second)
        // The pair is (font key, URL). For example, key "bold" with URL "fonts/v2/bold.ttf" counts
        // as downloaded only if the stored value is exactly "bold.ttf".
        return fontFileNames.containsKey(fontUrlItem.first) && fontFileNames[fontUrlItem.first] == fileName
    }

    fun getDownloadedFileName(fontKey: String): String? {
        val appSharedPref = AppConfigSharedPref(context)
        return appSharedPref.downloadedFontFileNames[fontKey]
    }

    // Returns true when a remote font is not stored under its current file name
    fun syncDownloadedFonts(
        remoteFontFileNames: HashMap<String, String>?
    ): Boolean {
        // Fetch the local storage.
        val appSharedPref = AppConfigSharedPref(context)
        val downloadedFontFileNames: HashMap<String, String>? =
            appSharedPref.downloadedFontFileNames


        val currentLanguageCode = get<AppConfigSharedPref>().selectedLanguageCode


        // The checks run in order. A blank language leaves storage untouched. An empty remote map
        // wipes storage and requests nothing. An empty local map wipes storage and requests a full
        // download.
        val isInvalidLanguageCode = currentLanguageCode.isNullOrBlank()
        if (isInvalidLanguageCode) {
            return false
        }

        if (remoteFontFileNames.isNullOrEmpty()) {
            appSharedPref.downloadedFontFileNames = hashMapOf()
            return false
        }

        if (downloadedFontFileNames.isNullOrEmpty()) {
            appSharedPref.downloadedFontFileNames = hashMapOf()
            return true
        }

        // This is filtered into a new map before the clear below, so the old entries are still
        // available for comparison.
        val validDownloadedFontMap = downloadedFontFileNames.filterKeys { fontType ->
            remoteFontFileNames.containsKey(fontType)
        }

        var needsDownload = false
        downloadedFontFileNames.clear()
        // An entry is kept only when the remote URL's last segment equals the stored name. For
        // example, local {regular: a.ttf, old: c.ttf} with remote {regular: x/a.ttf, bold:
        // x/b.ttf} stores {regular: a.ttf} and returns true, because bold has no match.
        remoteFontFileNames.forEach { (fontType, fontURL) ->
            val fileName = fontURL.lastPathSegment()
            if (validDownloadedFontMap.containsKey(fontType) && validDownloadedFontMap[fontType] == fileName) {
                if (validDownloadedFontMap[fontType] == fileName) {
                    downloadedFontFileNames[fontType] = fileName
                }
            } else {
                needsDownload = true
            }
        }
        appSharedPref.downloadedFontFileNames = downloadedFontFileNames
        return needsDownload
    }

    private fun String.lastPathSegment() = this.split("/").last()

    companion object FontFileNames {
        fun saveDownloadedFont(
            context: Context,
            fontUrlItem: Pair<String, String>
        ) {
            val appConfigSharedPref = AppConfigSharedPref(context)
            val fontFileNames = appConfigSharedPref.downloadedFontFileNames
            fontFileNames[fontUrlItem.first] = extractFileName(fontUrlItem.second)
            appConfigSharedPref.downloadedFontFileNames = fontFileNames
        }

        fun extractFileName(fontUrl: String?): String {
            // Blank input yields an empty name. A trailing slash also does, because "a/b/" splits
            // with an empty last segment.
            return if (fontUrl.isNullOrBlank()) ""
            else {
                val segments = fontUrl.split("/")
                segments.last()
            }
        }

    }
}
