/*
 * Holds a hint with a required list of actions, plus an optional avatar, creation time, text and
 * title.
 */
package ir.welveto.app.models

import java.util.Date

data class JRequestHint(
        val actions:ArrayList<JAction>,
        val avatar:JMedia? = null,
        val createdAt:Date? = null,
        val text:String? = null,
        val title:String? = null
)
