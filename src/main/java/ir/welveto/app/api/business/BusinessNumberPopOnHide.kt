/*
 * A (Int) -> Boolean giving false for every input, used by businessNumber.
 */
package ir.welveto.app.api.business

internal val BusinessNumberPopOnHide: (Int) -> Boolean = { false }
