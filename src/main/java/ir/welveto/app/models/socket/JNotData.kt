/*
 * Holds the fields of one socket notification payload. Only event and type must be given; every
 * other field is nullable and defaults to null, so a reader must null-check whichever fields it
 * expects for that event and type.
 */
package ir.welveto.app.models.socket

import ir.welveto.app.models.JAction
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JRequest
import ir.welveto.app.models.Popup.JPopupAction
import ir.welveto.app.models.Popup.JPopupSlide
import java.util.ArrayList
import java.util.Date

/**
 * As a data class, equality, hashCode, copy and toString cover all eighteen constructor
 * properties.
 */
data class JNotData(
        val event: String,
        val type: String,
        val slides: ArrayList<JPopupSlide>? = null,
        val action: JPopupAction? = null,
        val actionList: ArrayList<JAction>? = null,
        val cancellable: Boolean? = null,
        val dialog: JDialog? = null,
        val secondDialog : JDialog? =null,
        val message : JMessage? = null,
        val dialogID : String? = null,
        val business: JBusiness? = null,
        val businessID : String? = null,
        val messageID : String? = null,
        val request: JRequest? = null,
        val news: Int? = null,
        val seen : Int? = null,
        val lastAt : Date? = null,
        val businessNewsD: Int? = null
)
