/*
 * Wraps a single optional dialog, which is null when none is given.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JDialog

data class JResDialog(
    var dialog: JDialog? = null
)
