/*
 * Posts and cancels the app's local notifications, each identified by a string tag plus the fixed
 * id 1. So one tag holds at most one notification, and posting again replaces it.
 * cancelNotification must get the same tag notifyIfBackground used.
 */
package ir.welveto.app.helpers

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.models.view.LocalNotifData
import ir.welveto.app.util.getDynamicString

object NotificationHelper {
    private const val NOTIFICATION_ID = 1

    val instance get() = this

    /**
     * Shows the notification only while the app is in the background; tapping it opens the app
     * with the extras MainViewModel.buildNotifFromExtras reads. Tagged by dialog id (or request id).
     */
    fun notifyIfBackground(application: Application, data: LocalNotifData) {
        if (!(application as MyApplication).inBackground) return
        // Null when the package has no launch activity; the notification is then posted without a
        // tap action.
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)?.apply {
            putExtra("bundle_key_go_to_dialog_list_business_id", data.businessId)
            putExtra("bundle_key_go_to_dialog_list_dialog_id", data.dialogId)
            putExtra("bundle_key_go_to_dialog_list_dialog_type", data.dialogType?.toString())
            putExtra("bundle_key_go_to_dialog_list_request_id", data.requestId)
        }
        // With neither id the tag is empty, so all such notifications replace one another.
        val tag = data.dialogId ?: data.requestId ?: ""
        val builder = NotificationCompat.Builder(application, application.getDynamicString(R.string.key_notification_channel_default_id))
            .setSmallIcon(application.applicationInfo.icon)
            .setContentTitle(data.title)
            .setContentText(data.text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (intent != null) {
            // Using the tag's hash as the request code gives each tag its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same tag is notified again.
            builder.setContentIntent(PendingIntent.getActivity(application, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        NotificationManagerCompat.from(application).notify(tag, NOTIFICATION_ID, builder.build())
    }

    fun cancelNotification(context: Context, id: String) {
        NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID)
    }

    fun cancelAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
