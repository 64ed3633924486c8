/*
 * Fragment color lookups go through the host activity; the cast throws when the fragment is not
 * attached.
 */
package ir.welveto.app.util

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment

@ColorInt
fun Fragment.color(@ColorRes id: Int) = (activity as Context).color(id)

@JvmName("getColorOf")
fun getColor(fragment: Fragment, @ColorRes id: Int) = fragment.color(id)

fun Fragment.getColor(@ColorRes id: Int) = color(id)
