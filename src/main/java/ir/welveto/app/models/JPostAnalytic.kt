/*
 * Holds one analytic point: a from date paired with an integer value.
 */
package ir.welveto.app.models

import java.util.Date

data class JPostAnalytic(val from:Date,val value:Int)
