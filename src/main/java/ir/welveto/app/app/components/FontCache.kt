/*
 * Loads the app's typefaces through FontManager and keeps them in one process-wide LruCache keyed
 * by font file name. Each load method reads the cache first. Only on a miss does it ask
 * FontManager to load the file and store the result, so later calls for the same font return the
 * cached Typeface. clearCache empties the cache, and the next load of each font goes back to
 * FontManager.
 */
package ir.welveto.app.app.components

import android.content.Context
import android.graphics.Typeface
import android.util.LruCache
import ir.welveto.app.helpers.FontManager

class FontCache {
    companion object {
        /**
         * Capacity counts entries because sizeOf is not overridden, and the six font files fit, so
         * these loaders alone never evict anything.
         */
        private val cache: LruCache<String, Typeface> = LruCache(12)
        /**
         * Each of these fields is reassigned from the cache on every call to its loader, so it
         * only mirrors that loader's last result and is never checked before the cache.
         */
        private var regular: Typeface? = null
        private var light: Typeface? = null
        private var medium: Typeface? = null
        private var service: Typeface? = null
        private var icon: Typeface? = null
        private var bold: Typeface? = null


        fun loadRegular(context: Context): Typeface {
            // On the first call, get returns null, FontManager loads the file and put stores it.
            // The second call returns that same cached instance without loading.
            regular = cache.get("IRANSansMobile(FaNum).ttf")
            if (regular == null) {
                regular = FontManager(context).loadTypeface("regular","IRANSansMobile(FaNum).ttf")
                cache.put("IRANSansMobile(FaNum).ttf", regular!!)
            }
            return regular!!
        }

        fun loadBold(context: Context): Typeface {
            bold = cache.get("IRANSansMobile(FaNum)_Bold.ttf")
            if (bold == null) {
                bold = FontManager(context).loadTypeface("bold","IRANSansMobile(FaNum)_Bold.ttf")
                cache.put("IRANSansMobile(FaNum)_Bold.ttf", bold!!)
            }
            return bold!!
        }

        fun loadIcon(context: Context): Typeface {
            icon = cache.get("icomoon410.ttf")
            if (icon == null) {
                icon = FontManager(context).loadTypeface("icon","icomoon410.ttf")
                cache.put("icomoon410.ttf", icon!!)
            }
            return icon!!
        }

        fun loadLight(context: Context): Typeface {
            light = cache.get("IRANSansMobile(FaNum)_Light.ttf")
            if (light == null) {
                light = FontManager(context).loadTypeface("light","IRANSansMobile(FaNum)_Light.ttf")
                cache.put("IRANSansMobile(FaNum)_Light.ttf", light!!)
            }
            return light!!
        }

        fun loadMedium(context: Context): Typeface {
            medium = cache.get("IRANSansMobile(FaNum)_Medium.ttf")
            if (medium == null) {
                medium = FontManager(context).loadTypeface("medium","IRANSansMobile(FaNum)_Medium.ttf")
                cache.put("IRANSansMobile(FaNum)_Medium.ttf", medium!!)
            }
            return medium!!
        }

        fun loadService(context: Context): Typeface {
            service = cache.get("service.ttf")
            if (service == null) {
                service = FontManager(context).loadTypeface("service","service.ttf")
                cache.put("service.ttf", service!!)
            }
            return service!!
        }


        fun clearCache() {
            cache.evictAll() // پاکسازی حافظه کش
        }
    }
}
