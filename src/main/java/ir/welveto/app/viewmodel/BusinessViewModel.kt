/*
 * Wraps business, post and delivery network calls for Android screens, turning each request's
 * outcome into a LiveData value that observers read. Each method builds a fresh ApiContext from
 * the application, starts one request and, in its two lambdas, writes the success or failure
 * result to a property, so a screen should observe the matching property when it calls the method.
 * Some properties carry ApiResult states, usually set to Loading first, while others carry raw
 * JResponse objects that become null on failure. Switching, disabling or creating a business also
 * stores the returned business through AppRepository and posts events through EventBusPoster.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getBusinessDocList
import ir.welveto.app.request.requestAd
import ir.welveto.app.api.business.switchBusiness
import ir.welveto.app.api.business.blockBusiness
import ir.welveto.app.api.business.businessDetail
import ir.welveto.app.api.business.businessNumber
import ir.welveto.app.api.business.createBusiness
import ir.welveto.app.api.business.disableBusiness
import ir.welveto.app.api.business.editBusiness
import ir.welveto.app.net.requests.createPost
import ir.welveto.app.net.requests.editPost
import ir.welveto.app.net.requests.getPost
import ir.welveto.app.net.requests.getDeliveryPost
import ir.welveto.app.net.requests.setDeliveryPost
import ir.welveto.app.net.requests.postSent
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BBusinessUserRegister
import ir.welveto.app.models.body.BCreatePost
import ir.welveto.app.models.body.BDelivery
import ir.welveto.app.models.response.JPostDelivery
import ir.welveto.app.models.response.JResBDocument
import ir.welveto.app.models.response.JResBusiness
import ir.welveto.app.models.response.JResBusinessDetail
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.models.response.JResPostDelivery
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.models.view.EditPost

class BusinessViewModel(val application: Application){


    //fetchBusinessDetail
    val businessDetailLive: MutableLiveData<JResponse<JResBusinessDetail>> by lazy {
        MutableLiveData<JResponse<JResBusinessDetail>>()
    }
    //fetchDocuments
    val documentLive: MutableLiveData<ApiResult<JResBDocument>> by lazy {
        MutableLiveData<ApiResult<JResBDocument>>()
    }
    //registerBusiness
    val businessLive: MutableLiveData<JBusiness> by lazy {
        MutableLiveData<JBusiness>()
    }

    //disable business
    val businessResultLive: MutableLiveData<ApiResult<JResBusiness>> by lazy {
        MutableLiveData<ApiResult<JResBusiness>>()
    }


    //updateBusinessRegister
    val businessResponseLive: MutableLiveData<JResponse<JResBusiness>> by lazy {
        MutableLiveData<JResponse<JResBusiness>>()
    }



    /**
     * Written by both createPost and loadPost, so an observer cannot tell from the value alone
     * which call produced it.
     */
    val postResponseLive: MutableLiveData<JResponse<JResPost>> by lazy {
        MutableLiveData<JResponse<JResPost>>()
    }

    val editPostLive: MutableLiveData<JResponse<JResPost>> by lazy {
        MutableLiveData<JResponse<JResPost>>()
    }

    //updatePostDelivery
    val responseObjectLive: MutableLiveData<ApiResult<Any>> by lazy {
        MutableLiveData<ApiResult<Any>>()
    }

    /**
     * Fed only by requestAd, kept apart from responseObjectLive so ad results and delivery updates
     * do not overwrite each other.
     */
    val resultObjectLive: MutableLiveData<ApiResult<Any>> by lazy {
        MutableLiveData<ApiResult<Any>>()
    }



    //loadPostDelivery
    val postDeliveryLive: MutableLiveData<ApiResult<JPostDelivery>> by lazy {
        MutableLiveData<ApiResult<JPostDelivery>>()
    }
    //createDelivery
    val postDeliveryResultLive: MutableLiveData<ApiResult<JResPostDelivery>> by lazy {
        MutableLiveData<ApiResult<JResPostDelivery>>()
    }

    /**
     * Carries true when switching business succeeded and false when it failed, wrapped in
     * SingleEvent.
     */
    val singleEventLive: MutableLiveData<SingleEvent<Boolean>> by lazy { MutableLiveData<SingleEvent<Boolean>>() }


    fun updatePostDelivery(postId:String,delivery:BDelivery?) {
        // No Loading state is set first; on failure the error code and message from the failure
        // callback are kept.
        ApiContext(application).postSent(postId,delivery,{
            responseObjectLive.value = ApiResult.Success(it)
        },{
            responseObjectLive.value = ApiResult.Error(it.code,it.message)
        })
    }
    fun createDelivery(delivery:BDelivery) {
        postDeliveryResultLive.value = ApiResult.Loading()
        ApiContext(application).setDeliveryPost(delivery,{
            postDeliveryResultLive.value = ApiResult.Success(it)
        },{
            // The failure here is reported as a bare Error, without code or message.
            postDeliveryResultLive.value = ApiResult.Error()
        })
    }

    fun selectBusiness(businessId:String) {
        ApiContext(application).switchBusiness(businessId,{
            // The repository is updated before the events are posted and before the screen is
            // notified, so anything reacting to them runs after the new selection is stored.
            AppRepository(application).setSelectedBusiness(it.result?.business!!)
            refreshBusinessData()
            singleEventLive.value = SingleEvent(true)
        },{
            singleEventLive.value = SingleEvent(false)
        })
    }
    fun requestAd() {
        resultObjectLive.value = ApiResult.Loading()
        ApiContext(application).requestAd({
            resultObjectLive.value = ApiResult.Success(it)
        },{
            resultObjectLive.value = ApiResult.Error()
        })
    }
    /**
     * All three filters are optional and passed to the request unchanged; a failure sets the value
     * to null.
     */
    fun fetchBusinessDetail(businessId:String?=null,businessIdc: String? = null,myBusiness:Boolean?=null) {
        ApiContext(application).businessDetail(businessId,businessIdc,myBusiness,{
            businessDetailLive.value = it
        },{
            businessDetailLive.value = null
        })
    }

    fun refreshBusinessData() {
        // Posts four app-wide events, in this order, after the selected business changes.
        EventBusPoster.selectedBusinessChanged()
        EventBusPoster.updateBottomNavigation()
        EventBusPoster.resetTabs()
        EventBusPoster.updateNewsBadges()
    }

    fun dialBusiness(businessId: String,postId:String?=null){
        ApiContext(application).businessNumber(businessId,postId,{
            // A null result or number, or a blank one such as "" or "   ", opens nothing, and the
            // failure callback does nothing either.
            it.result?.number?.let {phoneNumber ->
                if (phoneNumber.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
                    // The activity is started from the Application context rather than an
                    // Activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK set.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    application.startActivity(intent)
                }
            }
        },{})
    }

    fun blockBusiness(businessId: String, block: Boolean) : MutableLiveData<ApiResult<Any>> {
        // A new LiveData is created per call instead of a shared property, so each caller observes
        // only its own block or unblock request.
        val resBlockData = MutableLiveData<ApiResult<Any>>()
        // Loading is set before the request starts, so a caller observing the returned LiveData
        // sees it at once.
        resBlockData.value = ApiResult.Loading()

        ApiContext(application).blockBusiness(businessId,block,{
            resBlockData.value = ApiResult.Success(it)
        },{
            resBlockData.value = ApiResult.Error(it.code,it.message)
        })

        return resBlockData
    }
    fun fetchDocuments() {
        documentLive.value = ApiResult.Loading()
        ApiContext(application).getBusinessDocList({
            documentLive.value = ApiResult.Success(it)
        },{
            documentLive.value = ApiResult.Error()
        })
    }
    fun registerBusiness(register: BBusinessUserRegister?) {
        // Sets sb on the caller's own object before sending; a null register stays null and is
        // passed on as is.
        register?.sb = true
        // The business is stored and businessCreated posted only when the response contains one,
        // while businessLive receives the business or null in both cases.
        ApiContext(application).createBusiness(register,{ resCreateBusiness ->
            resCreateBusiness.result?.business?.let { jBusiness ->
                AppRepository(application).setSelectedBusiness(jBusiness)
                EventBusPoster.businessCreated()
            }
            businessLive.value = resCreateBusiness.result?.business
        },{
            businessLive.value = null
        })
    }
    fun createPost(createPostBody:BCreatePost) {
        ApiContext(application).createPost(createPostBody,{
            postResponseLive.value = it
        },{
            postResponseLive.value = null
        })
    }
    fun deletePost(postId:String) {
        // The status is fixed to deleted here; use submitEditPost directly for other values.
        val editPost = EditPost(pi = postId, st = EditPost.POST_STATUS_DELETED)
        submitEditPost(editPost)
    }
    fun disableBusiness(businessId:String,switchToBusinessId:String) {
        businessResultLive.value = ApiResult.Loading()
        // On success the business returned by the server is stored as the selected one and the
        // app-wide events are posted before the result is published.
        ApiContext(application).disableBusiness(businessId,switchToBusinessId,{
            AppRepository(application).setSelectedBusiness(it.result?.business!!)
            refreshBusinessData()
            businessResultLive.value = ApiResult.Success(it)

        },{
            businessResultLive.value = ApiResult.Error(it.code, it.message)
        })
    }
    fun updateBusinessRegister(register:BBusinessUserRegister?) {
        // The failure callback leaves businessResponseLive at null, matching the other
        // raw-response properties.
        ApiContext(application).editBusiness(register,{
            businessResponseLive.value = it
        },{
            businessResponseLive.value = null
        })
    }
    fun submitEditPost(editPost: EditPost){
        // Also used by deletePost, so delete results arrive on editPostLive.
        ApiContext(application).editPost(editPost,{
            editPostLive.value = it
        },{
            editPostLive.value = null
        })
    }
    /**
     * postIdc defaults to an empty string when only postId is known.
     */
    fun loadPost(postId:String,postIdc:String="") {
        ApiContext(application).getPost(postId,postIdc,{
            postResponseLive.value = it
        },{
            postResponseLive.value = null
        })
    }
    fun loadPostDelivery(postId:String) {
        // Loading is published first so a screen can show progress until Success or Error replaces
        // it.
        postDeliveryLive.value = ApiResult.Loading()
        ApiContext(application).getDeliveryPost(postId,{
            postDeliveryLive.value = ApiResult.Success(it)
        },{
            postDeliveryLive.value = ApiResult.Error()
        })
    }

}
