/*
 * Payment result details. Every field defaults to null, so an instance can be built from a partial
 * set of values.
 */
package ir.welveto.app.models

data class JPaymentInfo(val success: Boolean? = null,
                        val title: String? = null,
                        val hash: String? = null,
                        val typeTitle: String? = null,
                        val typeDescription: String? = null,
                        val amount: String? = null,
                        val actions: List<JAction>? = null)
