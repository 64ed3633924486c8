/*
 * Wraps a news list response in a required, non-nullable data list.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JNews
import java.util.ArrayList

data class JResNewsList(
    var data: ArrayList<JNews>
)
