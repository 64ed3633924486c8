/*
 * Sets up the app at process start: onCreate starts dependency injection, then the analytics,
 * attribution and map libraries, a notification channel, emoji support, a foreground/background
 * flag and the cached language dictionary. Order matters: initMapbox resolves its config through
 * Koin, and AdTrace is configured before the activity callbacks that forward to it are registered.
 * The shared state kept here is the dictionary holder and the inBackground flag.
 */
package ir.welveto.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.mapbox.mapboxsdk.Mapbox
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceConfig
import ir.welveto.app.di.AppModule
import ir.welveto.app.di.RepositoryModule
import ir.welveto.app.di.StorageModule
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.helpers.MyLifeCycleObserver
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.util.getDynamicString
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class MyApplication : androidx.multidex.MultiDexApplication() {

    /**
     * Forwards only activity resume and pause to AdTrace; all other callbacks are left empty.
     */
    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            AdTrace.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            AdTrace.onResume()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }
    }

    /**
     * One AppStateHolder per process, living as long as the Application and filled by
     * loadLanguageDictionary at startup.
     */
    val dictionary = AppStateHolder()
    /**
     * The explicit JVM name avoids a clash with the property's generated getDictionary getter, so
     * Java callers see this method as dictionaryHolder.
     */
    @JvmName("dictionaryHolder")
    fun getDictionary() = dictionary
    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older devices skip channel setup;
        // re-creating a channel with an existing id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getDynamicString(R.string.key_notification_channel_default_name)
            val descriptionText = getDynamicString(R.string.key_notification_channel_default_desc)
            val mChannel = NotificationChannel(
                getDynamicString(R.string.key_notification_channel_default_id),
                name,
                NotificationManager.IMPORTANCE_HIGH
            )
            mChannel.description = descriptionText
            // Configure the notification channel.
            mChannel.enableVibration(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Starts false and is flipped by the observer set up in observeAppLifecycle: false on start,
     * true on stop.
     */
    var inBackground = false

    override fun onCreate() {
        super.onCreate()
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Koin must start first, because initMapbox reads AppConfigSharedPref through get(), which
        // needs a running Koin context.
        initKoin()
        initYandexMetrica()
        initAdTrace()
        initHook()
        initGoogleAnalytics()
        initMapbox()
        // Registered after initAdTrace, so AdTrace is configured before any resume or pause
        // reaches it.
        registerActivityLifecycleCallbacks(ActivityTracker())

        createNotificationChannel()

        initEmojiCompat()
        observeAppLifecycle()
        loadLanguageDictionary()
    }

    private fun loadLanguageDictionary() {
        val config = AppConfigSharedPref(this)
        val dic = config.languageData
        val values = dictionary.getFormValues()
        // Fills the holder only when it has no form values yet; a missing or empty saved
        // dictionary leaves it untouched. For example, a saved map with calendarIdentifier is
        // copied in and that entry becomes the language, while a non-empty map lacking the key
        // throws on the !! lookup.
        if(values == null || values.isEmpty()) {
            if(dic != null) {
                if(dic.dic == null || dic.dic!!.isEmpty())
                    return

                dictionary.setFormValues(dic.dic)
                dictionary.setLanguage(dic.dic!!["calendarIdentifier"]!!)
            }
        }
    }

    private fun observeAppLifecycle() {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        // Uses the process-wide lifecycle, so the flag reflects all activities together rather
        // than a single one.
        lifecycleOwner.lifecycle.addObserver(object : MyLifeCycleObserver() {
            override fun onStart() {
                super.onStart()
                inBackground = false
            }

            override fun onStop() {
                super.onStop()
                inBackground = true
            }
        })
    }

    private fun initMapbox() {
        val configProvider = get<AppConfigSharedPref>()
        Mapbox.getInstance(this, configProvider.mapToken)
    }

    private fun initEmojiCompat() {
        // Use a downloadable font for EmojiCompat
        try {
            val fontRequest = androidx.core.provider.FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs
            )
            androidx.emoji2.text.EmojiCompat.init(FontRequestEmojiCompatConfig(this, fontRequest))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initGoogleAnalytics() {
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this)
    }


    private fun initAdTrace() {
        val appToken = getString(R.string.key_adtrace_appToken)
        val adTraceConfig = AdTraceConfig(this, appToken, "production", false)
        val defaultTracker = getString(R.string.key_adtrace_default_tracker)
        // A blank default tracker string in resources means no default tracker is set.
        if (!(defaultTracker == null || defaultTracker.isBlank())) {
            adTraceConfig.setDefaultTracker(getString(R.string.key_adtrace_default_tracker))
        }
        adTraceConfig.setAppSecret(
            23, 2314420559, 304367292, 996461915, 532773696
        )
        AdTrace.onCreate(adTraceConfig)
    }

    private fun initHook() {

    }


    private fun initYandexMetrica() {
        // When tracking is disabled, the metrics library is never activated and auto activity
        // tracking stays off.
        if (!ApiEndpoints.shouldTrackAnalytics()) return
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.key_appMetrica_apiKey)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    private fun initKoin() {
        startKoin {
            // Use Koin Android Logger
            androidLogger()
            // Use the application as the Android context of the modules.
            androidContext(this@MyApplication)
            // Load modules from a list
            modules(listOf(AppModule.getAppModule(), StorageModule.getStorageModule(), RepositoryModule.getRepositoryModule()))
        }
    }
}
