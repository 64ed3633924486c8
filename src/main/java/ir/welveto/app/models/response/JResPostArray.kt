/*
 * Carries an optional list of JPost items and an optional count, both null by default.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JPost

data class JResPostArray (
        var data: ArrayList<JPost>? = null,
        var count: Int? = null
)
