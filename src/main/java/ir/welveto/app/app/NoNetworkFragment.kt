/*
 * Shows a no-network screen whose retry button rechecks connectivity on each tap, then either
 * posts a request through EventBusPoster to hide the screen or shows a localized error toast.
 */
package ir.welveto.app.app

import android.os.Bundle
import android.view.View
import android.widget.Toast
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.NetworkStatus
import kotlinx.android.synthetic.main.include_no_network.*

class NoNetworkFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.include_no_network

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        no_network_retry_button.setOnClickListener {
            // The check uses the fragment's context, so it is only valid while the fragment is
            // attached.
            if (NetworkStatus.networkUtils.isNetworkAvailable(requireContext())) {
                EventBusPoster.hideNoNetwork()
            } else {
                Toast.makeText(requireContext(), getLocalizedString(R.string.err_network), Toast.LENGTH_LONG).show()
            }
        }
        // Forces the container visible every time the views are built, whatever visibility the
        // layout sets.
        no_network_layout_container.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
