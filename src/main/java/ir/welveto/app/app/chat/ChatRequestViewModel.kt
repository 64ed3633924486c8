/*
 * Builds the message list for one service request and passes request loading and broadcast
 * acceptance on to chatRepo. The two LiveData fields are chatRepo's own objects, so anything the
 * repository posts reaches observers of getRequestResult and getAcceptResult. setRequestId has to
 * run before loadRequest or selectBroadcast, because both of them read the stored id.
 */
package ir.welveto.app.app.chat

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JRequest
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResAccept
import ir.welveto.app.models.response.JResGetRequest
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BotViewModel
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.DialogViewModel

class ChatRequestViewModel(private val app: Application,
                           globalRepo: DialogRepository,
                           chatRepo: DialogViewModel,
                           businessRepo: BusinessViewModel,
                           botRepo: BotViewModel,
                           userRepo: AppRepository
) : ChatViewModel(app, globalRepo, chatRepo, businessRepo, botRepo, userRepo) {

    /**
     * Assigned in init to the same object as chatRepo.requestLiveData; no separate copy is kept.
     */
    private var responseLiveData: MutableLiveData<JResponse<JResGetRequest>>
    /**
     * Stays null until setRequestId is called; in that case loadRequest and selectBroadcast send
     * an empty string.
     */
    private var requestId: String? = null
    private var acceptLiveData: MutableLiveData<ApiResult<JResAccept>>

    init {
        (app as MyApplication).getDictionary()
        responseLiveData = chatRepo.requestLiveData
        acceptLiveData = chatRepo.acceptLiveData
    }

    //region Functions
    private fun sortByDate(list: ArrayList<JMessage>): ArrayList<JMessage> {
        // Sorts in place and returns the same list; a list of zero or one item is left untouched.
        if (list.size > 1) {
            list.sortWith(MessageDateComparator())
        }
        return list
    }

    //endregion
    // region public functions

    fun loadRequestMessages(userRequest: JRequest) {
        // The request description comes first, then every message of every response, each tagged
        // with its broadcast id and business; the list is then sorted newest first.
        val messages: ArrayList<JMessage> = ArrayList()

        // region step 1) add request message
        if (!userRequest.description.isNullOrBlank()) {
            // A null or blank description adds nothing, even when the request has media.
            messages.add(JMessage(media = userRequest.media, text = userRequest.description,
                    createdAt = userRequest.createdAt))
        }
        // endregion

        // region step 2) add other coming messages
        if (!userRequest.responses.isNullOrEmpty()) {
            for (i in 0 until (userRequest.responses?.size ?: 0)) {
                val response = userRequest.responses!![i]
                if (!response.messages.isNullOrEmpty()) {
                    for (j in 0 until response.messages.size) {
                        val message = userRequest.responses!![i].messages[j]
                        messages.add(JMessage(message.type, message.text, message.createdAt,
                                response.broadcast.id, response.broadcast.business))
                    }
                }
            }
        }
        // endregion

        if (messages.isNotEmpty()) {
            // addReceivedMessages is skipped when neither the description nor any response
            // produced a message.
            sortByDate(messages)
            addReceivedMessages(messages)
        }
    }

    fun getAcceptResult(): MutableLiveData<ApiResult<JResAccept>> {
        return acceptLiveData
    }

    fun getRequestResult(): MutableLiveData<JResponse<JResGetRequest>> {
        return responseLiveData
    }

    fun setRequestId(requestId: String?) {
        this.requestId = requestId
    }

    //endregion

    // region business functions
    fun selectBroadcast(broadcastId: String) {
        chatRepo.acceptRequest(requestId ?: "", broadcastId)
    }

    fun loadRequest() {
        chatRepo.loadRequest(requestId ?: "")
    }
    //endregion

    // region inner classes
    private class MessageDateComparator : Comparator<JMessage> {
        override fun compare(o1: JMessage?, o2: JMessage?): Int {
            // The arguments are swapped, so the order is newest first: for createdAt 5 and 9,
            // compareValues(9, 5) is positive and 9 sorts first. A null createdAt counts as
            // smaller than any value, so those messages go last.
            return compareValues(o2?.createdAt, o1?.createdAt)
        }

    }
    //endregion
}
