/*
 * Keeps one process-wide socket.io connection, built lazily with the saved token as a query
 * parameter and rebuilt when the saved token no longer matches the one the connection was opened
 * with. Callers build a JSON request with buildRequest and send it as a "request" event through
 * emit, or through emitWithTimeout when a missing ack must still end in a callback. Each ack is
 * parsed with Gson in two stages: first the envelope with its result left as raw JSON, then that
 * result into the caller's class, but only when the code is the success code. The parsed response
 * then goes to the success callback, to the invalid-token handler, or to the failure callback plus
 * a server-error event. Connection lifecycle events are forwarded to EventBusPoster.
 */
package ir.welveto.app.socket

import com.google.gson.JsonElement
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.transports.WebSocket
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.gson.GsonHolder
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.view.EError
import ir.welveto.app.util.logLongMessage
import ir.welveto.app.util.urlEncode
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.inject

class SocketManager : KoinComponent {
    val sharedPref: MySharedPref by inject()

    var socket: Socket? = null
    /**
     * Read only once, in init, so a later token change does not touch it; refreshSocket compares
     * the live sharedPref.token against connectedToken instead.
     */
    private var token: String?
    var connectedToken: String? = null

    init {
        token = sharedPref.token
    }

    companion object {

        /**
         * Replaced with a new object, not reset, whenever the token changes.
         */
        private var instance: SocketManager? = null

        /**
         * If no instance exists, one is built; if the saved token differs from the connected one,
         * the old socket is closed and a fresh instance is built; if the tokens match and the
         * socket is connected, message receiving is restarted. When the tokens match but the
         * socket is not connected, nothing happens.
         */
        fun refreshSocket() {
            when {
                instance == null -> {
                    requireInstance()
                }
                // Example: the user logs in, so the saved token becomes set while connectedToken
                // is still null; the values differ and the connection is rebuilt with the new
                // token.
                instance?.sharedPref?.token != instance?.connectedToken -> {
                    instance?.socket?.close()
                    instance?.socket = null
                    instance = null
                    requireInstance()
                }
                instance?.socket?.connected() == true -> {
                    EventBusPoster.startReceivingMessageOnSocket()
                }
            }
        }

        fun requireInstance(): SocketManager {
            if (instance == null) {
                initSocket()
            }
            return instance!!
        }

        /**
         * The instance is assigned first so that its init reads the current token from sharedPref
         * before the query is built.
         */
        private fun initSocket() {
            instance = SocketManager()
            val options = IO.Options()
            // Restricts the client to the WebSocket transport only.
            options.transports = arrayOf(WebSocket.NAME)
            // With a blank token, no query is sent and connectedToken stays null.
            if (!instance?.token.isNullOrBlank()) {
                options.query =
                    "tn=${instance?.token?.urlEncode()}"
                instance?.connectedToken = instance?.token
            }

            instance?.socket = IO.socket(ApiEndpoints.socketUrl(), options)

            // Listeners are attached before connect(), so the first connect event reaches them.
            instance?.registerEventListeners()

            instance?.socket?.connect()
        }
    }

    /**
     * Example: ("user", "profile", "get", p) gives {"cp":"user","mn":"profile_get","ag":p}; when
     * payload is null, "ag" is left out.
     */
    @Throws(JSONException::class)
    fun buildRequest(firstPart: String, secondPart: String, method: String, payload: JSONObject?): JSONObject {
        val json = JSONObject()
        json.put("cp", firstPart)
        json.put("mn", "${secondPart}_${method}")
        payload?.let { json.put("ag", it) }
        return json
    }

    /**
     * Sends a "request" event, optionally waiting for the ack with a timeout
     */
    fun <T : Any?> request(
        args: Any,
        clazz: Class<T>,
        success: (JResponse<T>) -> Unit,
        failure: (JResponse<T>) -> Unit,
        timeout: Boolean = false
    ) {
        // The timeout flag chooses between waiting for the ack indefinitely and giving up after 10
        // seconds.
        if (timeout) {
            emitWithTimeout(
                "request",
                args,
                clazz,
                success,
                failure
            )
        } else
            emit(
                "request",
                args,
                clazz,
                success,
                failure
            )

    }

    /**
     * Emits an event and handles the acknowledged response
     */
    fun <T : Any?> emit(
        event: String,
        args: Any,
        clazz: Class<T>,
        success: (JResponse<T>) -> Unit,
        failure: (JResponse<T>) -> Unit
    ) {
        "jdoe-socket ----> $args".logLongMessage()
        // If the socket is null, nothing is sent and neither callback ever runs.
        requireInstance().socket?.emit(event, args, object : Ack {
            override fun call(vararg args: Any?) {
                //Get the response and deserialize the result
                val data = args[0] as JSONObject
                // toString(2) pretty-prints the data for the log; if it throws, the ack is dropped
                // without calling success or failure.
                val jsonStr = try {
                    "jdoe-socket <---- ${data.toString(2)}".logLongMessage()
                    data.toString()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    return
                }

                //use GSON
                val response: JResponse<T?> = try {
                    // The first parse keeps result as a JsonElement so its type can be chosen
                    // later; the second converts it to clazz only on the success code. A failure
                    // in the second parse yields JResponse.done(), and a failure in the first
                    // yields serverDown(null).
                    val resp =
                        GsonHolder.gson.fromJson<Any?>(jsonStr, JResponseTypeToken().type) as JResponse<T?>
                    try {
                        if (resp.code == JResponse.SUCCESS_CODE)
                            resp.result = GsonHolder.gson.fromJson(resp.result as JsonElement, clazz)
                        resp
                    } catch (e: Exception) {
                        e.printStackTrace()
                        JResponse.done()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    JResponse.serverDown(null)
                }

                // An invalid-token response calls neither callback; it only triggers the user
                // invalidation.
                if (response.code == JResponse.SUCCESS_CODE) {
                    success(response as JResponse<T>)
                    "jdoe-socket-success".logLongMessage()
                } else if (response.code == JResponse.INVALID_TOKEN) EventBusPoster.invalidateUserGoToSplash()
                else {
                    failure(response as JResponse<T>)
                    "jdoe-socket-error".logLongMessage()
                    // Failures are also surfaced as a server error carrying the response message.
                    EventBusPoster.showServerError(
                        EError(
                            false,
                            response.message
                        )
                    )
                }
            }
        })
    }


    /**
     * Like emit, but handles a missing ack after 10 seconds as a failed response
     */
    fun <T : Any?> emitWithTimeout(
        event: String,
        args: Any,
        clazz: Class<T>,
        success: (JResponse<T>) -> Unit,
        failure: (JResponse<T>) -> Unit,
    ) {
        "jdoe-socket ----> $args".logLongMessage()
        // The listener starts its timer in its own constructor, so the 10 seconds start counting
        // just before the event is emitted.
        requireInstance().socket?.emit(event, args, object : AckTimeoutListener(10 * 1000) {
            // Ensures exactly one of call and onTimeout does the handling; whichever wins
            // compareAndSet first proceeds, and the other returns.
            private val handled = AtomicBoolean(false)

            override fun call(vararg args: Any?) {
                // Cancels the timer; an ack that arrives after the timeout still reaches this
                // line, but handled is already true, so it stops here.
                acknowledge(*args)
                if (!handled.compareAndSet(false, true)) return
                //Get the response and deserialize the result
                val data = args[0] as JSONObject
                val jsonStr = try {
                    "jdoe-socket <---- ${data.toString(2)}".logLongMessage()
                    data.toString()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    return
                }

                //use GSON
                val response: JResponse<T?> = try {
                    val resp =
                        GsonHolder.gson.fromJson<Any?>(jsonStr, JResponseTypeToken().type) as JResponse<T?>
                    try {
                        if (resp.code == JResponse.SUCCESS_CODE)
                            resp.result = GsonHolder.gson.fromJson(resp.result as JsonElement, clazz)
                        resp
                    } catch (e: Exception) {
                        e.printStackTrace()
                        JResponse.done()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    JResponse.serverDown(null)
                }

                if (response.code == JResponse.SUCCESS_CODE) {
                    success(response as JResponse<T>)
                    "jdoe-socket-success".logLongMessage()
                } else if (response.code == JResponse.INVALID_TOKEN) EventBusPoster.invalidateUserGoToSplash()
                else {
                    failure(response as JResponse<T>)
                    "jdoe-socket-error".logLongMessage()
                    EventBusPoster.showServerError(
                        EError(
                            false,
                            response.message
                        )
                    )
                }
            }

            // Runs on the Timer's thread, not on the socket's event thread.
            override fun onTimeout() {
                if (!handled.compareAndSet(false, true)) return
                // Runs the same two-stage parse on an empty body; when that parse throws, the
                // outer catch gives serverDown(null).
                val response: JResponse<T?> = try {
                    val resp =
                        GsonHolder.gson.fromJson<Any?>("", JResponseTypeToken().type) as JResponse<T?>
                    try {
                        if (resp.code == JResponse.SUCCESS_CODE)
                            resp.result = GsonHolder.gson.fromJson(resp.result as JsonElement, clazz)
                        resp
                    } catch (e: Exception) {
                        e.printStackTrace()
                        JResponse.done()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    JResponse.serverDown(null)
                }

                if (response.code == JResponse.SUCCESS_CODE) {
                    success(response as JResponse<T>)
                    "jdoe-socket-success".logLongMessage()
                } else if (response.code == JResponse.INVALID_TOKEN) EventBusPoster.invalidateUserGoToSplash()
                else {
                    // Unlike the ack path, the timeout path posts no server-error event.
                    failure(response as JResponse<T>)
                    "jdoe-socket-error".logLongMessage()
                }
            }

        })
    }

    /**
     * Register listeners
     */
    private fun registerEventListeners() {
        "init".logLongMessage()
        // On each connect, receiving is (re)started and the connected state is posted.
        instance?.socket?.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                "connect".logLongMessage()
                EventBusPoster.startReceivingMessageOnSocket()
                EventBusPoster.socketConnected()
            }
        })
        instance?.socket?.on(Socket.EVENT_DISCONNECT, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                "disconnect:".logLongMessage()
                EventBusPoster.socketDisconnected()
            }
        })

        // Every error argument is appended on its own line, so a multi-part error is logged as a
        // single message.
        instance?.socket?.on(Socket.EVENT_ERROR, object : Emitter.Listener {
            override fun call(vararg err: Any?) {
                var emsg = ""
                if (err.isNotEmpty()) {
                    for (i in err.indices) {
                        emsg += "\n" + err[i]
                    }
                }
                "error:$emsg".logLongMessage()
            }
        })

        // Both the first connection attempt and any reconnection post the same connecting state.
        instance?.socket?.on(Socket.EVENT_CONNECTING, object : Emitter.Listener {
            override fun call(vararg err: Any?) {
                EventBusPoster.socketConnecting()
                "connecting:".logLongMessage()
            }
        })
        instance?.socket?.on(Socket.EVENT_RECONNECTING, object : Emitter.Listener {
            override fun call(vararg err: Any?) {
                EventBusPoster.socketConnecting()
                "re-connecting:".logLongMessage()
            }
        })

        // Connect timeouts, pings and pongs are only logged.
        instance?.socket?.on(Socket.EVENT_CONNECT_TIMEOUT, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                "time-out".logLongMessage()
            }
        })

        instance?.socket?.on(Socket.EVENT_PING, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                "ping".logLongMessage()
            }
        })

        instance?.socket?.on(Socket.EVENT_PONG, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                "pong".logLongMessage()
            }
        })
    }
}
