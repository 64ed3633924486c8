/*
 * Shows a web page whose address comes from the fragment arguments set by newInstance. The same
 * argument selects the screen name. The page loads into a web view with JavaScript and DOM storage
 * enabled, and every followed link stays inside that view.
 */
package ir.welveto.app.app.base

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.welveto.app.R
import kotlinx.android.synthetic.main.fragment_web_view.*

class WebFragment : BaseFragment() {
    override fun getScreenNameRes(): Int {
        // Two fixed addresses map to named screens, and any other value, including null, maps to
        // the empty string resource. This throws if arguments were never set.
        return when (arguments!!.getString(BUNDLE_KEY_URL)) {
            "https://site.example/contact-us" -> R.string.screen_contacts_us
            "https://site.example/about-us" -> R.string.screen_abouts_us
            else -> R.string.empty_string
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        webView.apply {
            this.webViewClient = UrlWebViewClient()
            this.webChromeClient = WebChromeClient()
            settings.apply {
                this.javaScriptEnabled = true
                this.domStorageEnabled = true
            }
            // A missing address is loaded as an empty string.
            loadUrl(arguments!!.getString(BUNDLE_KEY_URL) ?: "")
        }
    }

    override fun getLayoutId() = R.layout.fragment_web_view

    class UrlWebViewClient : WebViewClient() {
        /**
         * Loads every link in this same view and returns true, so the web view treats the
         * navigation as handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }

    companion object {
        private const val BUNDLE_KEY_URL = "bundle_key_url"

        fun newInstance(url: String) = WebFragment().apply {
            this.arguments = Bundle().apply {
                putString(BUNDLE_KEY_URL, url)
            }
        }
    }
}
