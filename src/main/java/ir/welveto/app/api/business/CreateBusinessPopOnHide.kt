/*
 * Supplies a pop-on-hide check that answers false for every Int given.
 */
package ir.welveto.app.api.business

internal val CreateBusinessPopOnHide: (Int) -> Boolean = { false }
