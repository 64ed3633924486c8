/*
 * Manages a user's social connections: listing, connecting, disconnecting, changing a setting,
 * paging posts and linking a post. Each operation reports through its own lazily created LiveData,
 * so parallel operations of different kinds stay apart. Every method sets Loading, then a new
 * ApiContext's callback posts Success or Error with the failure's code and message. The class also
 * serves as a SocialPostListSource for code that only needs post paging.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BCreatePostExtLink
import ir.welveto.app.models.response.JResSocialConnect
import ir.welveto.app.models.response.JResSocialConnections
import ir.welveto.app.models.response.JResSocialPostList
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.social.socialConnect
import ir.welveto.app.request.social.connections
import ir.welveto.app.request.social.socialDisconnect
import ir.welveto.app.request.social.socialPostCreate
import ir.welveto.app.request.social.socialPostList
import ir.welveto.app.request.social.changeSocialSetting

class SocialConnectionViewModel(private var application: Application) :
    SocialPostListSource {
    /**
     * Six separate streams, one per operation. Repeated calls of the same operation share a
     * stream, so the last callback to arrive decides what observers see.
     */
    val connectionsLiveData by lazy { MutableLiveData<ApiResult<JResSocialConnections>>() }
    val connectionLiveData by lazy { MutableLiveData<ApiResult<JResSocialConnect>>() }
    val deleteLiveData by lazy { MutableLiveData<ApiResult<Any>>() }
    val postListLiveData by lazy { MutableLiveData<ApiResult<JResSocialPostList>>() }
    val createLinkLiveData by lazy { MutableLiveData<ApiResult<Any>>() }
    val updateLiveData by lazy { MutableLiveData<ApiResult<Any>>() }

    /**
     * The state flag goes to the request unchanged.
     */
    fun updateSocialConnection(socialConnectionId: String, state: Boolean) {
        updateLiveData.value = ApiResult.Loading()

        ApiContext(application).changeSocialSetting(
            socialConnectionId,
            state,
            success = {
                updateLiveData.value = ApiResult.Success(it)
            },
            failure = {
                updateLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

    /**
     * socialType is passed as a raw Int and is not checked here.
     */
    fun getSocialConnection(socialType: Int) {
        connectionLiveData.value = ApiResult.Loading()

        ApiContext(application).socialConnect(
            socialType,
            success = {
                connectionLiveData.value = ApiResult.Success(it)
            },
            failure = {
                connectionLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

    fun deleteSocialConnection(socialConnectionId: String) {
        deleteLiveData.value = ApiResult.Loading()

        ApiContext(application).socialDisconnect(
            socialConnectionId,
            success = {
                deleteLiveData.value = ApiResult.Success(it)
            },
            failure = {
                deleteLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

    /**
     * Implements SocialPostListSource. A null postId or cursor is passed on as null. Each new page
     * request resets the stream to Loading before the earlier result is replaced.
     */
    override fun retrieveSocialPostList(
        socialConnectionId: String,
        postId: String?,
        cursor: String?
    ) {
        postListLiveData.value = ApiResult.Loading()

        ApiContext(application).socialPostList(
            socialConnectionId,
            postId,
            cursor,
            success = {
                postListLiveData.value = ApiResult.Success(it)
            },
            failure = {
                postListLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

    /**
     * Both outcomes carry socialPostId. On success it is set as the response's tag, and on failure
     * it is passed as the Error's third argument. Observers of the shared createLinkLiveData can
     * then match each result to its post when several link requests overlap.
     */
    fun createSocialPostLink(requestBody: BCreatePostExtLink, socialPostId: String) {
        createLinkLiveData.value = ApiResult.Loading()

        ApiContext(application).socialPostCreate(
            requestBody,
            success = {
                it.tag = socialPostId

                createLinkLiveData.value = ApiResult.Success(it)
            },
            failure = {
                createLinkLiveData.value = ApiResult.Error(it.code, it.message, socialPostId)
            }
        )
    }

    /**
     * Fills connectionsLiveData with the user's connection list, typed as JResSocialConnections.
     */
    fun fetchSocialConnections() {
        connectionsLiveData.value = ApiResult.Loading()

        ApiContext(application).connections(
            success = {
                connectionsLiveData.value = ApiResult.Success(it)
            },
            failure = {
                connectionsLiveData.value = ApiResult.Error(it.code, it.message)
            }
        )
    }

}
