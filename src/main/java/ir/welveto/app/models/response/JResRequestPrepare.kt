/*
 * Holds sample strings and defaults to an empty ArrayList, though the nullable type still allows
 * null.
 */
package ir.welveto.app.models.response

data class JResRequestPrepare(
        var samples: ArrayList<String>? = ArrayList()
)
