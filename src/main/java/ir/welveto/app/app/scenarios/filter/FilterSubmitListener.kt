/*
 * Callback that passes a filter choice back: a list of chosen values, or a range in which either
 * end, or the whole range, may be null.
 */
package ir.welveto.app.app.scenarios.filter

import ir.welveto.app.models.JFilter

interface FilterSubmitListener {
    fun onValuesSelected(values: List<JFilter.FilterValue>)
    fun onRangeSelected(range: Pair<Long?, Long?>?)
}
