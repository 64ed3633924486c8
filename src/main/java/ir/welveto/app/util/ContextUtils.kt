/*
 * Context extensions for colors, localized text lookup, network description, locale checks and
 * toasts. The dynamic-string helpers read the dictionary held by the application object, so they
 * work only when applicationContext is a MyApplication; any other type makes the cast throw.
 */
package ir.welveto.app.util

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import ir.welveto.app.MyApplication
import ir.welveto.app.helpers.LocaleManager
import ir.welveto.app.helpers.NetworkUtils

fun Context.color(@ColorRes id: Int) = ContextCompat.getColor(this, id)

fun Context.getColorCompat(@ColorRes id: Int) = color(id)

fun getColor(context: Context, @ColorRes res: Int) = context.color(res)

/**
 * The resource text itself is the dictionary key: if the key is present, its mapped text is
 * returned; otherwise the resource text is returned unchanged.
 */
fun Context.getDynamicString(@StringRes StringResId: Int): String {
    val resEng = getString(StringResId)
    var result = resEng
    if ((applicationContext as MyApplication).dictionary.textMap.containsKey(resEng)) {
        result = (applicationContext as MyApplication).dictionary.textMap[resEng]!!
    }
    return result
}

@JvmName("getDynamicStringOf")
fun getDynamicString(ctx: Context, @StringRes id: Int) = ctx.getDynamicString(id)

/**
 * Unlike the resource overload, a missing key yields an empty string rather than a fallback text.
 */
fun Context.getDynamicString(StringKey: String): String {
    val map = (applicationContext as MyApplication).dictionary.textMap
    return if (map.containsKey(StringKey)) {
        map[StringKey]!!
    } else ""
}

fun Context.getNetTypeString(): String {
    val isNetVpn = NetworkUtils.isVpnConnected(this)
    // Produces text such as network:<status name>,vpn:true.
    return "network:${NetworkUtils.getNetworkStatus(this).getName()},vpn:${isNetVpn}"
}

fun Context.isLocaleFa(): Boolean {
    return this.locale() == LocaleManager.Language.PERSIAN.getCode()
}

fun Context.locale(): String {
    // API 24 and newer read the first entry of the locale list; older releases fall back to the
    // single locale field.
    val locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        this.resources.configuration.locales[0]
    } else {
        this.resources.configuration.locale
    }
    return locale.language //"fa", "en", ...
}

// Extension function to show Toast
fun Context.showToast(text: String, isShort: Boolean) {
    Toast.makeText(this,text, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}
