/*
 * Runs the splash screen's startup: building the view model seeds a default language dictionary
 * and theme, and loadSessionStart calls the session-start API. On success, the response is stored
 * in ServiceRepository, AppRepository and AppConfigSharedPref, font syncing starts, and launch
 * extras and profile state become string flags in params. A NextScreen value is then posted to
 * navigationLiveData, or null on failure. bundle must be assigned before the success callback
 * runs. resolveNextScreen needs sessionStart set and reads fontDownloading, so downloadFonts has
 * to run first.
 */
package ir.welveto.app.app.scenarios.splash

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.WelvetoConfig
import ir.welveto.app.androidservice.FontDownloader
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.FontManager
import ir.welveto.app.helpers.NightModeHelper
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.JUser
import ir.welveto.app.models.lang.JLang
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResSessionStart
import ir.welveto.app.models.theme.JTheme
import ir.welveto.app.request.ApiContext
import ir.welveto.app.session.sessionStart
import ir.welveto.app.util.getNetTypeString
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.ServiceRepository
import org.koin.core.get
import org.koin.core.qualifier.named

class SplashViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Receives the service list from each successful session start.
     */
    val serviceRepository: ServiceRepository? = ServiceRepository(app)
    /**
     * Flags and IDs gathered for the next screen, all stored as strings. Keys are only ever added
     * or overwritten, never cleared.
     */
    val params = HashMap<String, String>()
    private val sessionManager: AppRepository? = AppRepository(app)
    /**
     * Gets the resolved NextScreen on success and null when the request fails, so observers treat
     * null as the failure case.
     */
    val navigationLiveData: MutableLiveData<NextScreen> by lazy { MutableLiveData<NextScreen>() }
    /**
     * Set only when a successful response carries a non-null result; resolveNextScreen and
     * saveUserLocation read it.
     */
    var sessionStart: JResSessionStart? = null
    /**
     * Becomes true once a FontDownloader service is started and is never reset. Later
     * downloadFonts calls then skip syncing, and resolveNextScreen answers WAIT_FOR_FONT_DOWNLOAD.
     */
    var fontDownloading = false
    /**
     * Launch extras read by handleIntentExtras inside the session-start callback, so they must be
     * assigned before that callback fires.
     */
    var bundle: Bundle? = null

    /**
     * Runs after saveSession, so it sees the freshly saved business. For example, a logged-in user
     * whose first business has a null or empty name gets the edit-profile flag set to "true".
     */
    private fun flagEditProfileIfIncomplete() {
        val business = sessionManager?.appContainer?.business
        val editProfileNotCompleted: Boolean = business?.name.isNullOrEmpty()
        if (editProfileNotCompleted && sessionManager?.isUserLoggedIn == true) {
            params["bundle_key_go_to_edit_profile"] = true.toString()
        }
    }

    private fun flagAuthentication(forceAuth: Boolean) {
        if (forceAuth) {
            params["bundle_key_go_to_authentication"] = true.toString()
        }
    }

    /**
     * A deepLinkURL extra takes precedence. Because of the else-if, a blank deep link yields no
     * flags at all, even when type and event are present.
     */
    private fun handleIntentExtras(bundle: Bundle?) {
        if (bundle == null) return

        if (bundle.containsKey("deeplinkURL")) {
            bundle.getString("deeplinkURL")?.let {
                if (it.isNotBlank()) {
                    val uri = it.toUri()
                    handleDeepLink(uri)
                }
            }

        }
        else if (bundle.containsKey("type") && bundle.containsKey("event")) {
            // Both type and event keys must exist for this branch. Missing business, dialog or
            // request IDs become empty strings.
            val type: String? = bundle.getString("type")
            val event: String? = bundle.getString("event")
            val businessId: String = bundle.getString("businessID") ?: ""
            val dialogID: String = bundle.getString("dialogID") ?: ""
            val requestId: String = bundle.getString("requestID") ?: ""
            // Mapping: dialog/message gives "0", request/accepted gives "1", request/broadcast
            // gives "2". Any other pair leaves it empty, but the dialog-list flag and IDs are
            // still written.
            var dialogType: String = ""
            if (type == "dialog" && event == "message") {
                val dialog = JDialog(dialogID, null, businessId, news = bundle.getString("news")?.toInt(), mu = bundle.getString("mu")?.let { DateHelper.parseMongoIsoDate(it) })
                dialogType = 0.toString()
            } else if (type == "request" && event == "broadcast") {
                dialogType = 2.toString()
            } else if (type == "request" && event == "accepted") {
                dialogType = 1.toString()
            }
            params["bundle_key_go_to_dialog_list"] = true.toString()
            params["bundle_key_go_to_dialog_list_business_id"] = businessId
            params["bundle_key_go_to_dialog_list_dialog_id"] = dialogID
            params["bundle_key_go_to_dialog_list_dialog_type"] = dialogType
            params["bundle_key_go_to_dialog_list_request_id"] = requestId
        }
    }

    private fun logWelcomeMessage() {
        val logMsg = "It works on my machine! B|"
        sessionManager?.appContainer?.searchText = logMsg
    }

    /**
     * On the first app open, with a selected language code equal to 0, default font names are
     * saved first. If no download is running and syncDownloadedFonts returns true, a
     * FontDownloader service is started with the map and the method returns early. Otherwise the
     * icon font loads immediately through FontCache.
     */
    private fun downloadFonts(map: HashMap<String, String>) {
        val firsTimeOpenedApp = MySharedPref(getAppContext()).isFirstTimeAppBeingOpened
        if (firsTimeOpenedApp) {
            val languageData = get<AppConfigSharedPref>()
            val selectedLanguageCode = languageData.selectedLanguageCode
            if (selectedLanguageCode?.toInt() == 0) {
                val fontManager = FontManager(getApplication<Application>())
                fontManager.saveDefaultFontNames()
            }
        }

        if (!fontDownloading) {
            val fontManager = FontManager(getApplication<Application>())
            if (fontManager.syncDownloadedFonts(map)) {
                if (WelvetoConfig.showLongLogs) {
                    logLongMessage("download-font::" + SplashViewModel::class.java.simpleName, "checkAndDownloadFonts")
                }
                fontDownloading = true
                val fontDownloaderIntent = Intent(getApplication<Application>(), FontDownloader::class.java)
                // HashMap is Serializable, so the whole map travels as one intent extra.
                fontDownloaderIntent.putExtra("fonts", map)
                (getApplication<Application>() as MyApplication).startService(fontDownloaderIntent)
                return
            }
        }
        FontCache.loadIcon(getApplication<Application>())
    }

    /**
     * Sends the device ID, tracker key, current night mode, selected language code and the cached
     * language and theme versions. Only the success path updates state; failure just posts null.
     */
    fun loadSessionStart() {
        ApiContext(getApplication<Application>()).sessionStart(
            deviceId = get<String>(
                named("deviceId")
            ), tkad = getApplication<Application>().getString(R.string.key_adtrace_default_tracker), tc = NightModeHelper.resolveNightMode(getAppContext()), lc = get<AppConfigSharedPref>().selectedLanguageCode, lv = get<AppConfigSharedPref>().languageData?.version?.toString(),
            defaultLocation = true,
            tv = get<AppConfigSharedPref>().themeData?.version?.toString(),
            netType =  getAppContext().getNetTypeString(),
            success = {
                if (it.result != null) {
                    sessionStart = it.result
                    serviceRepository?.saveServices(sessionStart?.services!!.toTypedArray())
                    val sessionData = it.result!!.session
                    // The mode only changes when the server's theme differs from the locally
                    // resolved one. Any value other than NIGHT's maps to DAY.
                    if (NightModeHelper.resolveNightMode(getAppContext()) != sessionData.theme) {
                        val isNight = sessionData.theme == NightModeHelper.NightMode.NIGHT.value
                        NightModeHelper.setNightMode(if (isNight) NightModeHelper.NightMode.NIGHT else NightModeHelper.NightMode.DAY)
                    }
                    val user: JUser? = sessionData.user
                    // The first business in the user's list is saved as the active one, alongside
                    // the session's full business object.
                    val activeBusiness: JBusiness? = user?.businesses?.firstOrNull()
                    val fullBusiness = sessionData.business
                    sessionManager?.saveSession(sessionData.token, user, activeBusiness, fullBusiness)

                    get<AppConfigSharedPref>().apply {
                        setDisplayLikeCount(it.result!!.showLikesCount)
                        setSearchDefaultTab(it.result!!.searchDefaultTab)
                        setPriceOptions(it.result!!.prices)
                        mapToken = it.result!!.parsimapToken
                        defaultFilterList = it.result!!.defaultSearchFilters
                        isFilterAvailable = it.result!!.isFilterAvailable
                        hiddenWebViewLink = it.result!!.aLink
                        // A null or empty language list keeps the previously stored
                        // availableLanguageList.
                        it.result!!.languages?.let {
                            if (it.isNotEmpty()) availableLanguageList = it
                        }
                    }
                    // A missing fonts map is passed as an empty map. This call must come before
                    // resolveNextScreen because it may set fontDownloading.
                    downloadFonts(it.result!!.fonts ?: HashMap())
                    val firstTimeOpenedApp = MySharedPref(getAppContext()).isFirstTimeAppBeingOpened
                    if (firstTimeOpenedApp) {
                        flagAuthentication(it.result!!.forceAuth)
                    }
                    // Flag collection runs after saveSession, so flagEditProfileIfIncomplete sees
                    // the new login state. The theme is saved before the next screen is resolved.
                    handleIntentExtras(bundle)
                    flagEditProfileIfIncomplete()
                    saveTheme(sessionStart?.theme)
                    navigationLiveData.value = resolveNextScreen()
                }
            },
            failure = { navigationLiveData.value = null }
        )
    }

    /**
     * Ensures stored language and theme data exist before any session start. This lets
     * applyLanguage fall back to a stored dictionary when the server sends none.
     */
    init {
        logWelcomeMessage()
        val sharedPref = get<AppConfigSharedPref>()
        val langData = sharedPref.languageData
        if (langData?.dic.isNullOrEmpty()) applyLanguage(JLang.generateDefaultLang())
        if (sharedPref.themeData == null) saveTheme(JTheme(0, 0)) // setting default theme
    }

    enum class NextScreen {
        GO_TO_NEXT_ACTIVITY,
        DISPLAY_UPDATE_DIALOG,
        DISPLAY_LANGUAGE_PICKER,
        WAIT_FOR_FONT_DOWNLOAD;

        /**
         * Enum constants are singletons, so this field is shared and overwritten by every
         * resolveNextScreen call. Reading it before the first assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sessionStartResult: JResSessionStart

        // other data of session are saved to shared pref.
    }

    /**
     * A server dictionary is used and persisted only when it is non-empty; otherwise the stored
     * data is used. Returns whether a non-empty dictionary ended up in effect. When it does, the
     * dictionary must contain "calendarIdentifier", or the !! throws.
     */
    private fun applyLanguage(languageData: JLang?): Boolean {
        val lang = if (languageData != null && !languageData.dic.isNullOrEmpty()) {
            // save lang data
            get<AppConfigSharedPref>().languageData = languageData
            languageData
        } else { // fall back to the stored lang data
            get<AppConfigSharedPref>().languageData
        }
        val hasLanguage = !lang?.dic.isNullOrEmpty()
        if (hasLanguage) {
            sessionManager?.appContainer?.formValues = get<AppConfigSharedPref>().languageData!!.dic!!
            sessionManager?.appContainer?.language =
                get<AppConfigSharedPref>().languageData!!.dic!!["calendarIdentifier"]!!
        }
        return hasLanguage
    }

    private fun saveTheme(theme: JTheme?) {
        if (theme != null) get<AppConfigSharedPref>().themeData = theme
    }



    /**
     * The URI is recorded only when DeepLinkHandler accepts its scheme or web host; anything else,
     * including null, is ignored.
     */
    fun handleDeepLink(deepLinkUri: Uri?) {
        if (deepLinkUri != null && (get<DeepLinkHandler>().isWelvetoScheme(deepLinkUri) || get<DeepLinkHandler>().isWebHost(
                deepLinkUri
            ))
        ) {
            params["bundle_key_deep_link_uri"] = deepLinkUri.toString()
        }
    }

    /**
     * Starts from built-in defaults and replaces both region and coordinates when the session
     * start supplies a default location with a point.
     */
    fun saveUserLocation() {
        var defaultAddress = JRegion(
            "5afc7cf89cf7594dac023687",
            getLocalizedString(R.string.all_city_tehran),
            1, arrayListOf(51.3889736, 35.6891975), null
        )

        var userLocation = LatLng(35.739142, 51.43588) // tehran latLang

        val defaultLocation = sessionStart?.defaultLocation
        if (defaultLocation?.point != null) {
            // The point is read as [longitude, latitude]: a point [51.4, 35.7] becomes
            // LatLng(35.7, 51.4).
            userLocation = defaultLocation.point?.let { LatLng(it[1], it[0]) }!!
            defaultAddress = defaultLocation
        }


        MySharedPref(getAppContext()).putUserLocation(
            defaultAddress, null, userLocation
        )
    }


    /**
     * Requires sessionStart to be set. A failed language apply or a blank selected code gives
     * DISPLAY_LANGUAGE_PICKER. Otherwise a running font download gives WAIT_FOR_FONT_DOWNLOAD,
     * even if an update exists. Next, a non-null update gives DISPLAY_UPDATE_DIALOG, and anything
     * else gives GO_TO_NEXT_ACTIVITY.
     */
    fun resolveNextScreen(): NextScreen {
        val sessionStart = sessionStart!!
        val applyLanguageSuccess = applyLanguage(sessionStart.lang)

        val languageData = get<AppConfigSharedPref>()
        val hasSelectedLanguage = languageData.selectedLanguageCode.isNullOrBlank().not()

        val updateAvailable: Boolean
        val nextScreen: NextScreen =
            if (applyLanguageSuccess && hasSelectedLanguage) {
                if(fontDownloading){
                    NextScreen.WAIT_FOR_FONT_DOWNLOAD
                }else {
                    updateAvailable = sessionStart.update != null
                    if (updateAvailable) {
                        NextScreen.DISPLAY_UPDATE_DIALOG
                    } else {
                        NextScreen.GO_TO_NEXT_ACTIVITY
                    }
                }
            } else {
                NextScreen.DISPLAY_LANGUAGE_PICKER
            }
        // Attaches the full session result to the chosen constant so the observer can read it.
        nextScreen.sessionStartResult = sessionStart
        return nextScreen
    }
}
