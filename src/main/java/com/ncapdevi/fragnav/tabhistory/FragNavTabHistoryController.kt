package com.ncapdevi.fragnav.tabhistory

import android.os.Bundle

/**
 * Implement this interface to customize pop logic.
 */
interface FragNavTabHistoryController {

    /**
     * @param currentTabIndex current tab index
     */
    fun switchTab(currentTabIndex: Int)

    /**
     * Pop changes should be performed here.
     * @param index to be popped to
     * @param transactionOptions to be used
     */
    fun popFragments(index: Int, transactionOptions: com.ncapdevi.fragnav.FragNavTransactionOptions?): Boolean

    /**
     * Use this method to hold any data to be saved
     * @param outState Bundle to be used if required
     */
    fun onSaveInstanceState(outState: Bundle)

    /**
     * @param savedInstanceState Bundle to be used if required
     */
    fun restoreFromBundle(savedInstanceState: Bundle?)

}
