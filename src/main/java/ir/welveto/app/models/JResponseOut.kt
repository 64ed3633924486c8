/*
 * Wraps a JResponse under a single response field.
 */
package ir.welveto.app.models

data class JResponseOut<T>(var response:JResponse<T>)
