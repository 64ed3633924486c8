/*
 * Carries an optional error message together with a required popOnHide flag.
 */
package ir.welveto.app.models.view

data class EError(var popOnHide: Boolean,
                  var message: String? = null)
