package ir.welveto.app.models

/**
 * One spinner row: id is the value sent back, name the text shown.
 */
data class JSpinnerItem(val id: String, val name: String?)
