/*
 * Carries about-us text and two item lists; the nullable fields default to null and both lists
 * default to new empty ArrayLists when those arguments are left out.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JAboutUsItem

import java.util.ArrayList

data class JResAboutUs(
    val title: String,
    val description: String,
    val email: String? = null,
    val terms: String? = null,
    val termsLink: String? = null,
    val footer: String,
    val version: String? = null,
    val items: ArrayList<JAboutUsItem> = ArrayList(),
    val socials: ArrayList<JAboutUsItem> = ArrayList()
)
