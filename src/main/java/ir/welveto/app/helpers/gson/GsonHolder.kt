/*
 * Supplies lenient Gson instances that share one ISO-style date pattern. The cached gson field and
 * getGson use the plain setup, while createFilteredGson also routes JFilter through
 * FilterDeserializer.
 */
package ir.welveto.app.helpers.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.welveto.app.models.JFilter

class GsonHolder {
    companion object {
        @JvmField
        val gson: Gson = createGson()

        @JvmStatic
        fun getGson(): Gson {
            return createGson()
        }

        fun createFilteredGson(): Gson {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setLenient()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // Only the filtered instance carries this adapter, so JFilter parsed with the plain
            // instances falls back to Gson's default reflection.
            gsonBuilder.registerTypeAdapter(JFilter::class.java, FilterDeserializer())
            return gsonBuilder.create()
        }

        fun createGson(): Gson {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setLenient()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            return gsonBuilder.create()
        }

    }
}
