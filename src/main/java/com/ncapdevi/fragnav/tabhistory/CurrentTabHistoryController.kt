/*
 * Pops fragments only inside the current tab. Switching tabs, saving and restoring keep no
 * history, so each pop goes straight to the pop controller.
 */
package com.ncapdevi.fragnav.tabhistory

import android.os.Bundle

class CurrentTabHistoryController(fragNavPopController: com.ncapdevi.fragnav.FragNavPopController) : BaseFragNavTabHistoryController(fragNavPopController) {

    /**
     * No tab order is kept, so a switch records nothing.
     */
    override fun switchTab(currentTabIndex: Int) {

    }

    override fun popFragments(index: Int, transactionOptions: com.ncapdevi.fragnav.FragNavTransactionOptions?): Boolean {
        // True only when the controller call returns a value above zero.
        return fragNavPopController.tryPopFragments(index, transactionOptions) > 0
    }

    override fun restoreFromBundle(savedInstanceState: Bundle?) {

    }

    override fun onSaveInstanceState(outState: Bundle) {

    }
}
