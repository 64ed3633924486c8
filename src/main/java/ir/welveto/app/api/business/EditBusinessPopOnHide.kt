/*
 * A (Int) -> Boolean giving false for every input, used by editBusiness.
 */
package ir.welveto.app.api.business

internal val EditBusinessPopOnHide: (Int) -> Boolean = { false }
