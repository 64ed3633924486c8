/*
 * Wraps a single commission value, kept as a string.
 */
package ir.welveto.app.models

data class JCommission(val commission: String)
