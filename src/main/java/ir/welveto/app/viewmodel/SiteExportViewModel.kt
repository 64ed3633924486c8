/*
 * Loads site information and submits posts for export. Each operation has its own LiveData, so a
 * load and an export running together never overwrite each other's state. Both methods first set
 * Loading; the request callbacks then replace it with Success holding the response, or Error
 * holding the failure's code and message.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BExportPost
import ir.welveto.app.models.response.JResSiteInfo
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.site.getSiteInfo
import ir.welveto.app.request.site.submitSiteInfo

class SiteExportViewModel(private var application: Application) {
    /**
     * Typed with the site info response, so observers can read its fields directly on Success.
     */
    val siteInfoLiveData by lazy { MutableLiveData<ApiResult<JResSiteInfo>>() }
    val exportLiveData by lazy { MutableLiveData<ApiResult<Any>>() }

    fun loadSiteInfo() {
        siteInfoLiveData.value = ApiResult.Loading()

        ApiContext(application).getSiteInfo(
            success = {
                siteInfoLiveData.value = ApiResult.Success(response = it)
            },
            failure = {
                siteInfoLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

    /**
     * The list goes to the request as given. The success body is held as Any, with no typed model.
     */
    fun exportPosts(exportPostList: ArrayList<BExportPost>) {
        exportLiveData.value = ApiResult.Loading()

        ApiContext(application).submitSiteInfo(
            exportPostList,
            success = {
                exportLiveData.value = ApiResult.Success(response = it)
            },
            failure = {
                exportLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

}
