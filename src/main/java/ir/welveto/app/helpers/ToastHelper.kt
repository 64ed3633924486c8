/*
 * Shows a toast only when ApiEndpoints.toastsEnabled was true at construction and the text isn't
 * blank; forceHide picks the short duration.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.widget.Toast
import ir.welveto.app.ApiEndpoints

class ToastHelper(appContext: Context) {
	private val context = appContext
	private val enabled: Boolean = ApiEndpoints.toastsEnabled

	fun showToast(text: String?, forceHide: Boolean = false) {
		val length = if (forceHide) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
		if (enabled && !text.isNullOrBlank())
			Toast.makeText(context, text, length).show()
	}

}
