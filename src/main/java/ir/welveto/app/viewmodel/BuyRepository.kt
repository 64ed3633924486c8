/*
 * Wraps the payment and gateway calls on ApiContext as LiveData streams. Each method sets its own
 * field to Loading, starts one request on a fresh ApiContext, then replaces that state with
 * Success holding the response, or Error holding the failure code and message. Each field is
 * created lazily on first access and is shared by every call of its method, so a later call's
 * states replace an earlier call's. LiveData.setValue must run on the main thread, so both the
 * methods and their callbacks have to be invoked there.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BBuy
import ir.welveto.app.models.body.BIpgActivation
import ir.welveto.app.models.body.BPay
import ir.welveto.app.models.response.JResBalance
import ir.welveto.app.models.response.JResBasketInquiry
import ir.welveto.app.models.response.JResBasketSubmit
import ir.welveto.app.models.response.JResBuyPayment
import ir.welveto.app.models.response.JResIpgActivation
import ir.welveto.app.models.response.JResIpgMine
import ir.welveto.app.payment.api.basketInquiry
import ir.welveto.app.payment.api.basketPay
import ir.welveto.app.payment.api.submitBasket
import ir.welveto.app.payment.api.ipgActivate
import ir.welveto.app.payment.api.ipgBalance
import ir.welveto.app.payment.api.ipgCashOut
import ir.welveto.app.payment.api.ipgMine
import ir.welveto.app.request.ApiContext

class BuyRepository(private var application: Application) {

    /**
     * Holds the latest state of submitBasket. Because the same lazy instance is reused, observers
     * attached before the first call still see its Loading and its result.
     */
    val basketSubmitLive by lazy {
        MutableLiveData<ApiResult<JResBasketSubmit>>()
    }

    fun submitBasket(body: BBuy) {
        basketSubmitLive.setValue(ApiResult.Loading())
        ApiContext(application).submitBasket(body, {
            basketSubmitLive.setValue(ApiResult.Success(it))
        }, {
            basketSubmitLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    val basketInquiryLive by lazy {
        MutableLiveData<ApiResult<JResBasketInquiry>>()
    }

    /**
     * Takes the same BPay body type as basketPay, but its result goes only to basketInquiryLive,
     * so the two flows can be observed separately.
     */
    fun basketInquiry(payBody: BPay) {
        basketInquiryLive.setValue(ApiResult.Loading())
        ApiContext(application).basketInquiry(payBody, {
            basketInquiryLive.setValue(ApiResult.Success(it))
        }, {
            basketInquiryLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    val buyPaymentLive by lazy {
        MutableLiveData<ApiResult<JResBuyPayment>>()
    }

    fun basketPay(payBody: BPay) {
        buyPaymentLive.setValue(ApiResult.Loading())
        ApiContext(application).basketPay(payBody, {
            buyPaymentLive.setValue(ApiResult.Success(it))
        }, {
            buyPaymentLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    val ipgActivationLive by lazy {
        MutableLiveData<ApiResult<JResIpgActivation>>()
    }

    fun ipgActivate(body: BIpgActivation) {
        ipgActivationLive.setValue(ApiResult.Loading())
        ApiContext(application).ipgActivate(body, {
            ipgActivationLive.setValue(ApiResult.Success(it))
        }, {
            ipgActivationLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    val balanceLive by lazy {
        MutableLiveData<ApiResult<JResBalance>>()
    }

    fun ipgBalance() {
        balanceLive.setValue(ApiResult.Loading())
        ApiContext(application).ipgBalance({
            balanceLive.setValue(ApiResult.Success(it))
        }, {
            balanceLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    /**
     * Carries the results of ipgCashOut. The success payload is stored as Any, so observers get no
     * specific response type.
     */
    val anyLive by lazy {
        MutableLiveData<ApiResult<Any>>()
    }

    /**
     * The amount is passed on as a String unchanged, with no parsing or range check here.
     */
    fun ipgCashOut(amount: String) {
        anyLive.setValue(ApiResult.Loading())
        ApiContext(application).ipgCashOut(amount, {
            anyLive.setValue(ApiResult.Success(it))
        }, {
            anyLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }

    val ipgMineLive by lazy {
        MutableLiveData<ApiResult<JResIpgMine>>()
    }

    /**
     * Like ipgBalance, this sends no request body. A repeat call resets ipgMineLive to Loading
     * before the new response arrives.
     */
    fun ipgMine() {
        ipgMineLive.setValue(ApiResult.Loading())
        ApiContext(application).ipgMine({
            ipgMineLive.setValue(ApiResult.Success(it))
        }, {
            ipgMineLive.setValue(ApiResult.Error(it.code, it.message))
        })
    }
}
