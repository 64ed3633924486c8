/*
 * Sends a request to block or unblock a bot and returns a LiveData for it. The LiveData moves from
 * Loading to either Success with the response or Error with the failure's code and message.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.request.ApiContext
import ir.welveto.app.api.bot.blockBot

class BotViewModel(private var application: Application) {
    /**
     * Each call builds its own LiveData, so two requests never share state. The caller must
     * observe the returned object to see the outcome.
     */
    fun blockBot(botId: String, block: Boolean): MutableLiveData<ApiResult<Any>> {
        val requestBotLiveData = MutableLiveData<ApiResult<Any>>()

        requestBotLiveData.value = ApiResult.Loading()

        ApiContext(application).blockBot(
            botId,
            block,
            success = {
                requestBotLiveData.value = ApiResult.Success(response = it)
            },
            failure = {
                requestBotLiveData.value = ApiResult.Error(it.code, it.message)
            })

        return requestBotLiveData
    }

}
