/*
 * Holds session-start data in one mutable data class: a required session and services list, plus
 * optional update, display, search, pricing, language, theme, location and font settings.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JRegion
import ir.welveto.app.models.JService
import ir.welveto.app.models.JSession
import ir.welveto.app.models.JUpdate
import ir.welveto.app.models.lang.JLang
import ir.welveto.app.models.lang.JLanguage
import ir.welveto.app.models.theme.JTheme

/**
 * Only session and services have no default, so a caller must always supply them. forceAuth and
 * isFilterAvailable default to true, and every other field defaults to null.
 */
data class JResSessionStart(var update:JUpdate? = null,
                       var session:JSession,
                       var services:ArrayList<JService> ,
                       var forceAuth:Boolean = true,
                       var isFilterAvailable:Boolean = true,
                       var showLikesCount:Boolean? = null,
                       var searchDefaultTab:Int? = null,
                       var prices:HashMap<String,String>? = null,
                       var parsimapToken:String? = null,
                       var aLink:String? = null,
                       var defaultSearchFilters:ArrayList<JFilter>? = null,
                       var lang:JLang? = null,
                       var theme: JTheme? = null,
                       var languages:ArrayList<JLanguage>? = null,
                       var defaultLocation:JRegion? = null,
                       var fonts: HashMap<String,String>? = null) {
}
