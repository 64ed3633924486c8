package ir.welveto.app.app.chat

import android.view.View
import ir.welveto.app.models.JBusiness

/**
 * BusinessLinkClickListener - Opens the business detail for the bound business when clicked.
 *
 * Delegates to chatFragment.runOpenBusinessDetail().
 */
internal class BusinessLinkClickListener(
    private val business: JBusiness,
    private val chatFragment: ChatMessageFragment,
) : View.OnClickListener {
    /**
     * This ignores the clicked view and always opens the business captured when the listener was
     * built.
     */
    override fun onClick(view: View?) {
        chatFragment.runOpenBusinessDetail(business)
    }
}
