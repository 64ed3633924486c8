/*
 * Classifies the active network as Wi-Fi, mobile, other or none from its capabilities. It also
 * reports whether that network offers internet or runs over a VPN. Every query goes through
 * capabilities(); the companion and the typealias only forward to NetworkUtils.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

typealias NetworkUtils = NetworkStatus.NetworkUtils

enum class NetworkStatus {
    WIFI, MOBILE, OTHER, NONE;

    /**
     * Lower-cased enum name, so WIFI gives "wifi".
     */
    fun getName(): String = name.lowercase()

    object NetworkUtils {
        private fun capabilities(context: Context?): NetworkCapabilities? {
            // A null context, a missing service or no active network each yield null, which
            // callers read as not connected or NONE.
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
        }

        fun isConnected(context: Context?): Boolean =
            capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        fun isNetworkAvailable(context: Context?) = isConnected(context)

        fun isOnline(context: Context?) = isConnected(context)

        fun isVpnConnected(context: Context?): Boolean =
            capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

        fun getNetworkStatus(context: Context?): NetworkStatus {
            val caps = capabilities(context) ?: return NONE
            return when {
                // Checked first, so a network reporting both Wi-Fi and cellular transports counts
                // as WIFI.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> MOBILE
                else -> OTHER
            }
        }
    }

    companion object {
        val networkUtils = NetworkUtils

        fun isConnected(context: Context?) = NetworkUtils.isConnected(context)

        fun isNetworkAvailable(context: Context?) = NetworkUtils.isNetworkAvailable(context)

        fun isOnline(context: Context?) = NetworkUtils.isOnline(context)
    }
}
