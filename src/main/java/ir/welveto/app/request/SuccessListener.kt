/*
 * Handles a successful HTTP reply body in two parsing steps and then dispatches on the response
 * code. The body is first read as a JResponse whose result stays a raw JsonElement. Only on
 * SUCCESS_CODE is result converted to responseClass, so other codes keep the raw element that the
 * payment branch parses again. Parse failures become a done or server-down response, the requester
 * tag is stamped, and unless silent exactly one branch of the dispatch runs.
 */
package ir.welveto.app.request

import com.android.volley.Response
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.gson.GsonHolder as MyGson
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPayment
import ir.welveto.app.models.view.EError
import ir.welveto.app.util.logLongMessage
import org.json.JSONObject

class SuccessListener<T>(
    private val requester: ApiContext,
    private val url: String,
    private val responseClass: Class<T>,
    private val silent: Boolean,
    private val successCallback: (JResponse<T>) -> Unit,
    private val failureCallback: (JResponse<T>) -> Unit,
    private val showError: Boolean,
    private val codeMapper: (Int) -> Boolean
) : Response.Listener<String> {

    // the same listener under the argument names the social/site and analytics requests pass
    constructor(
        apiContext: ApiContext, url: String, type: Class<T>, silent: Boolean, showError: Boolean,
        success: (JResponse<T>) -> Unit, failure: (JResponse<T>) -> Unit, popOnHide: (Int) -> Boolean
    ) : this(apiContext, url, type, silent, success, failure, showError, popOnHide)

    constructor(
        context: ApiContext, url: String, successClazz: Class<T>, success: (JResponse<T>) -> Unit,
        failure: (JResponse<T>) -> Unit, showError: Boolean, silent: Boolean, popOnHide: (Int) -> Boolean
    ) : this(context, url, successClazz, silent, success, failure, showError, popOnHide)

    override fun onResponse(response: String?) {
        // Pretty-printing with an indent of 2 happens only in debug builds. Release builds keep
        // the raw string.
        val formatedResponse = if (ApiEndpoints.isDebugBuild())
            JSONObject(response).toString(2)
        else
            response
        val msg = "jdoe-response-success-stringRequest <---- " + url + " \n " + formatedResponse
        if (ApiEndpoints.isDebugBuild())
            logLongMessage("demoapp-rest-api::" + ApiContext::class.java.simpleName, msg)

        //parse the result
        var jsonResult = try {
            (MyGson.gson.fromJson(
                response,
                object : TypeToken<JResponse<JsonElement>>() {}.type
            ) as JResponse<T?>)
                .run {
                    /*
                     **if the response is successful**
                     * the result object will be of type JsonElement
                     * and we need to parse it to our response object
                     */
                    try {
                        // Only success replies get a typed result. If that conversion fails, the
                        // reply is replaced by JResponse.done with the server message, or "" when
                        // the message is null.
                        if (this.code == JResponse.SUCCESS_CODE) {
                            this.result = MyGson.gson.fromJson(this.result as JsonElement, responseClass)
                        }
                        this
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        JResponse.done(this.message ?: "")
                    }
                }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Any failure to read the envelope, including a body that is not JSON, falls back to
            // serverDown, which needs a non-null requester context.
            JResponse.serverDown(requester.context!!)
        }


        //note the request that emitted the response to be easily distinguished
        jsonResult.tag = requester.tag

        if (!silent) {
            // The cast back to T holds because result is now either a responseClass instance or,
            // for non-success codes, the untouched JsonElement.
            jsonResult as JResponse<T>
            when {
                jsonResult.code == JResponse.SUCCESS_CODE -> {
                    //everything normal return result the to the caller
                    successCallback(jsonResult)
                }

                // An invalid token calls neither callback. It only posts the event that sends the
                // user back to the splash screen.
                jsonResult.code == JResponse.INVALID_TOKEN -> {
                    EventBusPoster.invalidateUserGoToSplash()
                }

                // The failure callback runs first. The raw result is then read as JResPayment and
                // its paymentDialog is posted, and showError is not consulted in this branch.
                jsonResult.code == 1600 -> { // payment
                    failureCallback(jsonResult) // do normal failure
                    MyGson.gson.fromJson(
                        jsonResult.result as JsonElement,
                        JResPayment::class.java
                    ).apply {
                        EventBusPoster.showPaymentDialog(this.paymentDialog)
                    }
                }

                else -> {
                    //normal failure
                    failureCallback(jsonResult) // do normal failure

                    // codeMapper maps the response code to EError's first argument. With showError
                    // false, only the failure callback runs.
                    if (showError) { // show normal error dialog
                        EventBusPoster.showServerError(
                            EError(
                                codeMapper(jsonResult.code),
                                jsonResult.message
                            )
                        )
                    }
                }
            }
        }
    }
}
