/*
 * A (Int) -> Boolean answering false for every input; blockBusiness passes it.
 */
package ir.welveto.app.api.business

internal val BlockBusinessPopOnHide: (Int) -> Boolean = { false }
