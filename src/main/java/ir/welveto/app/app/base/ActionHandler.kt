package ir.welveto.app.app.base

import ir.welveto.app.models.JAction

// This is the interface that enforces the action handling logic.
interface ActionHandler {
    /**
     * Called with one action; each implementation chooses which parts of the action it acts on.
     */
    fun handleAction(action: JAction)
}
