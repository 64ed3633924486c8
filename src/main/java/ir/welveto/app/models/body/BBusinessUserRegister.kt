/*
 * Mutable data class whose nm, ci, ri, lt, ln, sr and ad must be given at construction; the
 * remaining fields default to null.
 */
package ir.welveto.app.models.body

import java.util.ArrayList

data class BBusinessUserRegister(
    var nm: String,
    var dc: String? = null,
    var ci: String,
    var ri: String,
    var lt: Double,
    var ln: Double,
    var sr: ArrayList<BBusinessField>,
    var ad: String,
    var referCode: String? = null,
    var bi: String? = null,
    var nc: String? = null,
    var pn: String? = null,
    var sb: Boolean? = null
)
