/*
 * Holds a payment-gateway activation record with personal details, an optional IBAN and a numeric
 * review status. It can turn that status into a localized label.
 */
package ir.welveto.app.models

import android.content.Context

import com.google.gson.annotations.SerializedName

import ir.welveto.app.R
import ir.welveto.app.util.getDynamicString

data class JIpg(
    @SerializedName("_id")
    val id: String,
    val address: String,
    val birthday: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val nationalCode: String,
    val phoneNumber: String,
    val postalCode: String,
    val iban: String? = null,
    val status: Int? = null,
    val reviewDescription: String? = null
) {
    /**
     * Maps the status code to a resource string through getDynamicString; a null status or an
     * unlisted code yields an empty string.
     */
    fun getStatusString(context: Context) : String{
        return when(status){
            DRAFT -> context.getDynamicString(R.string.ipg_activation_status_draft)
            REQUESTED -> context.getDynamicString(R.string.ipg_activation_status_requested)
            ACTIVE -> context.getDynamicString(R.string.ipg_activation_status_active)
            REJECT -> context.getDynamicString(R.string.ipg_activation_status_rejected)
            else -> ""
        }
    }
    /**
     * These integer codes are the only status values getStatusString recognizes.
     */
    companion object {
        const val DRAFT = 0
        const val REQUESTED = 1
        const val ACTIVE = 2
        const val REJECT = 3
    }
}
