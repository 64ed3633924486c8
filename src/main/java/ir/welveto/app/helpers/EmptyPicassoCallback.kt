/*
 * A Picasso callback with empty success and error handlers, for overriding.
 */
package ir.welveto.app.helpers

import com.squareup.picasso.Callback

open class EmptyPicassoCallback : Callback {
    override fun onSuccess() {}

    override fun onError(e: Exception?) {}
}
