/*
 * Turns the language data stored in AppConfigSharedPref into an English or Persian locale and
 * applies it to a Context. applyDefaultLocale returns a new localized context on Android N and
 * later. updateResources changes the existing resources in place, but only below N. Each does its
 * locale work only on its own side of that version.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.util.logLongMessage
import org.koin.core.KoinComponent
import org.koin.core.get
import java.util.Locale

class LocaleManager(private val context: Context) : KoinComponent {
    enum class Language(private val code: String) {
        ENGLISH("en"),
        PERSIAN("fa")
        ;

        fun getCode(): String = code
    }

    /**
     * The language is English only when direction is exactly 0. A missing languageData or
     * direction falls back to Persian.
     */
    private fun currentLanguage(): Language {
        val language =
            if (get<AppConfigSharedPref>().languageData?.direction != null &&
                get<AppConfigSharedPref>().languageData?.direction == 0
            ) Language.ENGLISH else Language.PERSIAN

        if (ApiEndpoints.isLoggingEnabled())
            logLongMessage("locale-welveto::${LocaleManager::class.java.simpleName}", "selected locale: $language")
        return language
    }

    private fun createLocalizedContext(): Context {
        val config = Configuration(context.resources.configuration).apply {
            setLocale(Locale(currentLanguage().getCode()))
        }
        return context.createConfigurationContext(config)
    }


    /**
     * Agrees with currentLanguage: this is true exactly when the chosen language is Persian,
     * including when languageData is null.
     */
    fun isRtl(): Boolean {
        return get<AppConfigSharedPref>().languageData?.direction != 0
    }

    fun applyDefaultLocale(): Context {
        // Sets the process-wide default locale on every version, before the version check.
        Locale.setDefault(Locale(currentLanguage().getCode()))
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> createLocalizedContext()
            else -> {
                context
            }
        }
    }

    fun updateResources(): Context {
        // For Android version >= N, returns the given context without any changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context
        }
        // Below N the locale is written into the resources' own configuration, so it affects
        // everything that uses these resources.
        context.resources.apply {
            configuration.setLocale(Locale(currentLanguage().getCode()))
            @Suppress("DEPRECATION")
            updateConfiguration(configuration, displayMetrics)
        }
        return context
    }
}
