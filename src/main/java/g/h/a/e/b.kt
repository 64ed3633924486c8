package g.h.a.e

import android.os.Bundle

class b(fragNavPopController: com.ncapdevi.fragnav.FragNavPopController) : a(fragNavPopController) {

    override fun b(currentTabIndex: Int) {

    }

    override fun c(index: Int, transactionOptions: com.ncapdevi.fragnav.FragNavTransactionOptions?): Boolean {
        // True only when the controller call returns a value above zero.
        return fragNavPopController.tryPopFragments(index, transactionOptions) > 0
    }

    override fun a(savedInstanceState: Bundle?) {

    }

    override fun d(outState: Bundle) {

    }
}
