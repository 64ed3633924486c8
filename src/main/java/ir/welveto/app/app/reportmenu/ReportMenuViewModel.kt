/*
 * Forwards load and submit calls to a ReportViewModel and exposes that object's own LiveData
 * streams. As a result, the fragment observes exactly the streams that the delegate updates.
 */
package ir.welveto.app.app.reportmenu

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.KoinViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BReport
import ir.welveto.app.models.response.JResReportSection
import ir.welveto.app.viewmodel.ReportViewModel

class ReportMenuViewModel internal constructor(
        private val reportMenuRepository: ReportViewModel
) : KoinViewModel() {

    /**
     * Both streams are read from the delegate once, at construction. The private setters mean only
     * this class could replace them.
     */
    var sectionsLiveData: MutableLiveData<ApiResult<JResReportSection>>? = reportMenuRepository.reportSectionLiveData
        private set

    var resultLiveData: MutableLiveData<ApiResult<Any>>? = reportMenuRepository.actionLiveData
        private set

    fun loadReports(reportType: Int, parentId: String?) {
        reportMenuRepository.loadReportSections(reportType, parentId)
    }

    fun submitReport(reportData: BReport) {
        reportMenuRepository.submitReport(reportData)
    }
}
