/*
 * Pairs an optional dialog with an optional post, both defaulting to null.
 */
package ir.welveto.app.models.view

import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JPost

data class DialogFindCreateData (var dialog: JDialog? = null,
                                 var post: JPost? = null)
