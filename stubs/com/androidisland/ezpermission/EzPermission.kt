// Stand-in for com.androidisland.ezpermission.EzPermission (EzPermission 0.1.4, not served by any registry
// here). Same API and the same way of working: permissions already granted are reported at once; otherwise
// EzPermissionActivity (declared in the manifest) asks the system dialog and the answer comes back
// through a ResultReceiver (refused ones whose rationale may not be shown count as permanently denied).
// If that activity cannot be started, the current state is reported: granted ones as granted, the rest
// as denied.
package com.androidisland.ezpermission

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.content.ContextCompat

class EzPermission {

    companion object {
        fun isGranted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun with(context: Context) = PermissionRequest(context)
    }

    class PermissionRequest(private val context: Context) {

        private val permissions = mutableSetOf<String>()

        fun permissions(vararg permissions: String): PermissionRequest {
            this.permissions.clear()
            this.permissions.addAll(permissions)
            return this
        }

        fun request(listener: (granted: Set<String>, denied: Set<String>, permanentlyDenied: Set<String>) -> Unit) {
            val notGranted = permissions.filter { !isGranted(context, it) }
            if (notGranted.isEmpty()) {
                listener(permissions.toSet(), setOf(), setOf())
                return
            }
            val intent = Intent(context, EzPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EzResult.EXTRA_REQUESTED_PERMISSIONS, permissions.toTypedArray())
                .putExtra(EzResult.EXTRA_RESULT_RECEIVER, EzResult(listener))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                listener(permissions.filter { isGranted(context, it) }.toSet(), notGranted.toSet(), setOf())
            }
        }
    }
}

internal class EzResult(
    private val listener: (granted: Set<String>, denied: Set<String>, permanentlyDenied: Set<String>) -> Unit
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode != CODE_PERMISSION || resultData == null) return
        listener(
            resultData.getStringArrayList(EXTRA_GRANTED_PERMISSIONS).orEmpty().toSet(),
            resultData.getStringArrayList(EXTRA_DENIED_PERMISSIONS).orEmpty().toSet(),
            resultData.getStringArrayList(EXTRA_PERMANENTLY_DENIED_PERMISSIONS).orEmpty().toSet()
        )
    }

    companion object {
        const val CODE_PERMISSION = 4587
        const val EXTRA_REQUESTED_PERMISSIONS = "requested_permissions"
        const val EXTRA_RESULT_RECEIVER = "result_receiver"
        const val EXTRA_GRANTED_PERMISSIONS = "granted_permissions"
        const val EXTRA_DENIED_PERMISSIONS = "denied_permissions"
        const val EXTRA_PERMANENTLY_DENIED_PERMISSIONS = "permanently_denied_permissions"
    }
}
