/*
 * Holds one user transaction parsed from JSON by Gson; the _id key maps to id, other keys match
 * property names.
 */
package ir.welveto.app.models.user

import com.google.gson.annotations.SerializedName
import java.util.Date

data class JTransaction(@SerializedName("_id") val id: String,
                        val amount: Int,
                        val cause: String,
                        val hash: String,
                        val type: Int,
                        val createdAt: Date)
