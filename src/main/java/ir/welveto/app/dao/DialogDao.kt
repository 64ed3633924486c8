/*
 * Declares one batch insert for dialogs whose vararg entries may be null.
 */
package ir.welveto.app.dao

import ir.welveto.app.models.JDialog

interface DialogDao {
    fun insertDialogs(vararg dialogs: JDialog?)
}
