/*
 * Holds a theme code, version and a mutable img map, empty by default.
 */
package ir.welveto.app.models.theme

import java.util.HashMap

data class JTheme(val code: Int, val version: Int, var img: HashMap<String, String> = HashMap())
