/*
 * Turns everything from the first '#' to the end of a text into one clickable link span, which
 * passes the tag text and the clicked view to a listener.
 */
package ir.welveto.app.util

import android.text.SpannableString
import android.text.Spanned
import android.view.View
import ir.welveto.app.helpers.span.LinkSpan

fun CharSequence.makeHashtagsClickable(color:Int,underlined:Boolean,clickListener: (String,View) -> Unit) : CharSequence {
    val hashtagsStartPosition = indexOf("#")
    val message = if (this is SpannableString) this else SpannableString(this)
    // A text that is only "#" or has no '#' is returned as given, with no span added.
    if (this == "#" || hashtagsStartPosition < 0)
        return this
    // For "hi #foo bar" the span covers "#foo bar" and the listener gets "foo bar". If that part
    // holds a second '#', everything up to and including it is also cut, so "#a #b" gives "b".
    message.setSpan(
        LinkSpan(
            color,
            underlined,
            clickListener = { view ->
                val hashtag = "#(.*)".toRegex().find(message)?.groupValues?.get(1) ?: ""
                val tagValue = hashtag.removeRange(0, hashtag.indexOf("#") + 1)
                clickListener.invoke(tagValue, view)
            }),
        hashtagsStartPosition,
        message.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    return message
}
