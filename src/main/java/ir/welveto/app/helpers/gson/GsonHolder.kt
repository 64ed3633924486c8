package ir.welveto.app.helpers.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.welveto.app.models.JFilter

class GsonHolder {
    companion object {
        @JvmStatic
        fun getGson(): Gson {
            // A new Gson is built on every call; nothing is cached.
            return createGson()
        }

        fun createFilteredGson(): Gson {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.f()
            // The 'Z' is a quoted literal, not a zone, so times are read and written in the
            // default zone.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            gsonBuilder.c(JFilter::class.java, FilterDeserializer())
            return gsonBuilder.create()
        }

        fun createGson(): Gson {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.f()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            return gsonBuilder.create()
        }

    }
}
