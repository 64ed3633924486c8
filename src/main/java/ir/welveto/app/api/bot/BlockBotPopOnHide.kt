/*
 * A (Int) -> Boolean that returns false for every input; blockBot passes it.
 */
package ir.welveto.app.api.bot

internal val BlockBotPopOnHide: (Int) -> Boolean = { false }
