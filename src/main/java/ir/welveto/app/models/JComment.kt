/*
 * Gson-mapped comment; author is parsed through AuthorAdapterFactory and the JSON "_id" key fills
 * id.
 */
package ir.welveto.app.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

data class JComment(
        @field:SerializedName("_id")
        val id: String,
        @field:JsonAdapter(AuthorAdapterFactory::class)
        val author: JAuthor,
        val createdAt: Date,
        val text: String
)
