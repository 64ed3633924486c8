/*
 * Plain data holder pairing a required deeplink with an optional media item and title.
 */
package ir.welveto.app.models

data class JAboutUsItem (val deeplink: String,
                         val media:JMedia? = null,
                         val title:String? = null)
