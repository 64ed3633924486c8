/*
 * Holds one chat dialog as Gson reads it: "_id" maps to id, and secondBusiness and secondBot go
 * through their own adapter factories. The type field decides where getDisplayTitle takes its text
 * from. A non-null mu timestamp marks the dialog muted. The secondary constructors first run the
 * no-arg constructor, then overwrite a few fields.
 */
package ir.welveto.app.models

import android.content.Context
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import ir.welveto.app.R
import ir.welveto.app.models.chat.JSuggestion
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getDynamicString
import java.util.Date

data class JDialog(
    @SerializedName("_id")
    var id: String,
    val avatar: JMedia? = null,
    var business: String,
    var type: Int = -1,
    var lMsg: JMessage? = null,
    var news: Int? = null,
    var thread: String = "",
    var title: String = "",
    var updatedAt: Date? = null,
    var request: JRequest? = null,
    var broadcast: JBroadcast? = null,
    var lastAt: Date? = null,
    var mu: Date? = null,
    val mSeenAt: Date? = null,
    @JsonAdapter(BusinessAdapterFactory::class)
    val secondBusiness: JBusiness? = null,
    @JsonAdapter(BotAdapterFactory::class)
    val secondBot: JBot? = null,
    val suggestions: ArrayList<JSuggestion>? = null,
    var isPinned: Boolean = false
) {
    /**
     * Positional values set type to PRIVATE and news to 0; fields after broadcast keep their
     * defaults, so isPinned is false.
     */
    constructor() : this(
        "",
        null,
        "",
        PRIVATE,
        null,
        0,
        "",
        "",
        null,
        null,
        null
    )

    /**
     * Built on the no-arg constructor, so type stays PRIVATE unless changed later.
     */
    constructor(id: String, news: Int) : this() {
        this.id = id
        this.news = news
    }

    /**
     * The request is stored but type remains PRIVATE, so getDisplayTitle returns title until type
     * is set to REQUEST.
     */
    constructor(
        id: String,
        request: JRequest,
        news: Int?,
        lastAt: Date?
    ) : this() {
        this.id = id
        this.request = request
        this.news = news
        this.lastAt = lastAt
    }

    // Dialog Types
    companion object {
        const val PRIVATE = 0
        const val REQUEST = 1
        const val BROADCAST = 2

        const val DEFAULT = 0
    }

    /**
     * The service name fills the placeholder for REQUEST, and the requester name, or "", is used
     * for BROADCAST. Any other case, such as type -1 or a REQUEST whose request is null, falls
     * back to title.
     */
    fun getDisplayTitle(context: Context): String {
        var title: String? = null

        if (type == PRIVATE)
            title = this.title
        else if (type == REQUEST && this.request != null)
            title = String.format(
                "%s",
                context.getDynamicString(R.string.chat_dialog_service).fillPlaceholders(request?.service?.name)
            )
        else if (type == BROADCAST && broadcast != null) {
            title = String.format("%s", broadcast?.requester?.name ?: "")
        }

        if (title == null)
            title = this.title

        return title
    }

    fun isMute(): Boolean = mu != null

    /**
     * Only 0, 1 and 2 pass, so the primary constructor's default type of -1 is unsupported.
     */
    fun isSupported(): Boolean {
        return type in listOf(PRIVATE, REQUEST, BROADCAST)
    }
}
