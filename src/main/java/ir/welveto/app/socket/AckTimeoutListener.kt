package ir.welveto.app.socket

import io.socket.client.Ack
import java.util.Timer
import java.util.TimerTask

/**
 * Ack listener with a timeout.
 * onTimeout will be called if the acknowledge is not invoked before
 * the specified timeout
 */
abstract class AckTimeoutListener(private val timeoutMillis: Long) : Ack {

    /**
     * Set once, by the first acknowledge call, whether it comes from an ack or from the timer;
     * later calls return early.
     */
    private var acknowledged = false
    /**
     * This method is called when the time for the socket to acknowledge is over
     */
    abstract fun onTimeout()

    /**
     * This should be called on successful acknowledgment and will
     * cancel the timeout
     */
    @Synchronized
    fun acknowledge(vararg args: Any?) {
        if (acknowledged) {
            return
        }
        acknowledged = true
        cancelTimer()
    }

    private var timer: Timer? = null

    fun cancelTimer() {
        timer?.cancel()
    }

    fun startTimer() {
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread. This marks the listener acknowledged before
                // onTimeout runs.
                val first = synchronized(this@AckTimeoutListener) {
                    val notYet = !acknowledged
                    acknowledge("No Ack")
                    notYet
                }
                if (first) {
                    onTimeout()
                }
            }
        }, timeoutMillis)
    }

    /**
     * The countdown starts when the object is constructed. A timeout of zero or less never
     * schedules a timer.
     */
    init {
        // Sets timer when object is instantiated
        // only if timeoutMillis is more than zero
        if (timeoutMillis > 0) {
            startTimer()
        }
    }
}
