/*
 * Tracks two report flows in separate observable states: sections for a report type go to
 * reportSectionLiveData, and a submitted BReport reports its progress through actionLiveData. Both
 * methods post Loading first, then Success with the response or Error with the failure's code and
 * message, each time on a new ApiContext. Because the states are separate, loading sections never
 * overwrites a pending submission's state.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BReport
import ir.welveto.app.models.response.JResReportSection
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getReportSections
import ir.welveto.app.request.report

class ReportViewModel(
    private var application: Application
) {
    val reportSectionLiveData: MutableLiveData<ApiResult<JResReportSection>> by lazy {
        MutableLiveData()
    }

    val actionLiveData: MutableLiveData<ApiResult<Any>> by lazy {
        MutableLiveData()
    }

    /**
     * section may be null; it is passed to getReportSections unchanged.
     */
    fun loadReportSections(reportType: Int, section: String?) {
        reportSectionLiveData.value = ApiResult.Loading()
        ApiContext(application).getReportSections(
            reportType,
            section,
            { response ->
                reportSectionLiveData.value = ApiResult.Success(response)
            },
            { response ->
                reportSectionLiveData.value =
                    ApiResult.Error(code = response.code, message = response.message)
            }
        )
    }

    fun submitReport(reportData: BReport) {
        // Any earlier Success or Error on actionLiveData is replaced here, so each submission is
        // seen starting from Loading.
        actionLiveData.value = ApiResult.Loading()
        ApiContext(application).report(
            reportData,
            { response ->
                actionLiveData.value = ApiResult.Success(response)
            },
            { response ->
                actionLiveData.value =
                    ApiResult.Error(code = response.code, message = response.message)
            }
        )
    }

}
