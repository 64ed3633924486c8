package g.h.a.e

import android.os.Bundle

class b(fragNavPopController: g.h.a.c) : a(fragNavPopController) {

    override fun b(currentTabIndex: Int) {

    }

    override fun c(index: Int, transactionOptions: g.h.a.d?): Boolean {
        // True only when the controller call returns a value above zero.
        return fragNavPopController.a(index, transactionOptions) > 0
    }

    override fun a(savedInstanceState: Bundle?) {

    }

    override fun d(outState: Bundle) {

    }
}
