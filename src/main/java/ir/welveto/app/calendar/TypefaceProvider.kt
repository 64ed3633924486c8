/*
 * Supplies a regular and a bold Android Typeface.
 */
package ir.welveto.app.calendar

import android.graphics.Typeface

interface TypefaceProvider {
    val regularTypeface: Typeface
    val boldTypeface: Typeface
}
