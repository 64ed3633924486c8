package g.h.a.e

import android.os.Bundle

/**
 * Implement this interface to customize pop logic.
 */
interface d {

    /**
     * @param currentTabIndex current tab index
     */
    fun b(currentTabIndex: Int)

    /**
     * Pop changes should be performed here.
     * @param index to be popped to
     * @param transactionOptions to be used
     */
    fun c(index: Int, transactionOptions: com.ncapdevi.fragnav.FragNavTransactionOptions?): Boolean

    /**
     * Use this method to hold any data to be saved
     * @param outState Bundle to be used if required
     */
    fun d(outState: Bundle)

    /**
     * @param savedInstanceState Bundle to be used if required
     */
    fun a(savedInstanceState: Bundle?)

}
