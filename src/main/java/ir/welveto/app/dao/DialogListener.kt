package ir.welveto.app.dao

import ir.welveto.app.models.JDialog

interface DialogListener {
    /**
     * Takes any number of dialogs, and each entry may be null.
     */
    fun showDialogs(vararg errorDialogs: JDialog?)
}
