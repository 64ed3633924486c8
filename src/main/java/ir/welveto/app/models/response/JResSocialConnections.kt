/*
 * Groups read-only lists of social media and social connections, each starting empty when not
 * supplied.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.social.JSocialConnection
import ir.welveto.app.models.social.JSocialMedia

data class JResSocialConnections(val socialMedias:ArrayList<JSocialMedia> = ArrayList(),
                                 val socialConnections:ArrayList<JSocialConnection> = ArrayList())
