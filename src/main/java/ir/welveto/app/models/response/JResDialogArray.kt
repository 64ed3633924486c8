/*
 * Keeps the main dialog list and the pinned dialog list as two separate optional fields.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JDialog

data class JResDialogArray(
    var data: ArrayList<JDialog>? = null,
    var pinned: ArrayList<JDialog>? = null,
)
