/*
 * Pairs an optional business gateway with a required, non-null iban.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JIban
import ir.welveto.app.models.JIpg

data class JResIpgMine(
    val businessIPG: JIpg? = null,
    val iban: JIban
)
