/*
 * Opens the system chooser to share plain text, with a fixed subject and a localized chooser
 * title.
 */
package ir.welveto.app.util

import android.content.Context
import android.content.Intent
import ir.welveto.app.R

class ShareHelper {
    companion object {
        fun shareText(context: Context, text: String?) {
            // Null or blank input is sent as an empty string, so EXTRA_TEXT is never null.
            val shareText = if (text.isNullOrBlank()) "" else text
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sampleapp.example")
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                shareText
            )

            context.startActivity(Intent.createChooser(shareIntent, context.getDynamicString(R.string.act_share)))
        }
    }
}
