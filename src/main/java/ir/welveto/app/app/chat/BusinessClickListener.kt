package ir.welveto.app.app.chat

import android.view.View
import ir.welveto.app.models.JBusiness

/**
 * BusinessClickListener - Opens the business detail for the bound business when clicked.
 */
internal class BusinessClickListener(
    private val business: JBusiness,
    private val chatFragment: ChatMessageFragment,
) : View.OnClickListener {
    /**
     * The clicked view is ignored; the business is fixed at construction.
     */
    override fun onClick(view: View?) {
        chatFragment.runOpenBusinessDetail(business)
    }
}
