/*
 * Settings screen model that takes its repositories from Koin and passes setting writes, logout,
 * business switching and location refresh on to them. logoutResult is the auth repository's own
 * flag LiveData, so observers see that repository's logout result directly. Two recursive helpers
 * search the nested settings tree.
 */
package ir.welveto.app.app.events.combo

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.app.scenarios.location.RegionRepositoryImpl
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NotificationHelper
import ir.welveto.app.models.JSetting
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.AuthViewModel
import ir.welveto.app.viewmodel.BusinessViewModel

class SettingsViewModel(application: Application) : BaseViewModel(application) {

    private val authRepository: AuthViewModel =
        getKoin().get(AuthViewModel::class, null, null)
    val locationLoader: RegionRepositoryImpl =
        getKoin().get(RegionRepositoryImpl::class, null, null)
    val settingsRepository: AppRepository = getKoin().get(AppRepository::class, null, null)
    val businessRepository : BusinessViewModel = getKoin().get(BusinessViewModel::class, null, null)
    /**
     * Assigned in init from authRepository.flagLive, which must be non-null at that point.
     */
    val logoutResult: MutableLiveData<Boolean>
    val settingsMenu = arrayListOf<JSetting>()
    /**
     * While true, saveIntSetting drops every write.
     */
    var disabled = false

    init {
        (application as MyApplication).getDictionary()
        logoutResult = authRepository.flagLive!!
    }

    fun saveIntSetting(key: String, value: Int){
        if (disabled) return
        settingsRepository.updateSetting(key, value)
    }

    fun resetSettings(){
        // Logs out through the settings repository, then cancels all notifications; the cancel is
        // skipped when no application context is available.
        settingsRepository.logout()
        val applicationContext = getApplication<MyApplication>()?.applicationContext ?: return
        NotificationHelper.cancelAll(applicationContext)
    }

    fun switchBusiness(disableBId : String, switchBusinessTo : String){
        businessRepository.disableBusiness(disableBId, switchBusinessTo)
    }

    /**
     * Pre-order depth-first search: an item's key is checked before its children. For example, in
     * [A(children [B]), B] a search for B returns the type of A's child. Returns null for a null
     * or empty list or for no match.
     */
    fun findSettingType(list : ArrayList<JSetting>?, settingItemKey : String) : String?{
        if(list.isNullOrEmpty())return null
        list.forEach { item ->
            if(item.key == settingItemKey)
                return item.type
            val findSettingType = findSettingType(item.children, settingItemKey)
            if(findSettingType != null)
                return findSettingType
        }
        return null
    }

    /**
     * Only items of type "parent" with children are searched. Returns the children of the first
     * match, searching depth-first into non-matching parents, or null if no key matches.
     */
    fun findChildSettings(menu : ArrayList<JSetting>, parentKey : String) : ArrayList<JSetting>?{
        var list : ArrayList<JSetting>?= null
        menu.forEach {
            if(it.type == "parent" && !it.children.isNullOrEmpty()){
                if(it.key == parentKey){
                    return it.children
                }else {
                    list = findChildSettings(it.children!!, parentKey)
                    // An empty or null result from one subtree lets the search go on to the next
                    // sibling.
                    if (list.isNullOrEmpty())
                    else return list
                }
            }
        }
        return null
    }

    fun refreshLocation() {
        // With saved coordinates, the region is fetched for them in the selected language code.
        // Without them, EventBusPoster.goToSplash() is called.
        val sp = getKoin().get(MySharedPref::class, null, null) as MySharedPref
        val userLocationData = sp.userLocationData
        val latLng = userLocationData?.latLng
        if (latLng != null) {
            val configSharedPref =
                getKoin().get(AppConfigSharedPref::class, null, null) as AppConfigSharedPref
            val langCode = configSharedPref.selectedLanguageCode
            locationLoader.fetchRegionByLatLng(latLng.latitude, latLng.longitude, langCode)
        } else {
            EventBusPoster.goToSplash()
        }
    }

    // called by the logout dialog
    fun logout() {
        authRepository.logout()
    }

    // called when the screen opens and after a saved combo
    fun loadSettings() {
        settingsRepository.fetchSettings()
    }
}
