// Stand-in for com.androidisland.ezpermission.EzPermissionActivity (EzPermission 0.1.4, not served by any
// registry here; the manifest declares it with a translucent theme). Asks for the requested permissions
// that are not granted yet, hands the outcome to the caller's ResultReceiver and finishes.
package com.androidisland.ezpermission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.app.ActivityCompat

class EzPermissionActivity : Activity() {

    private val requested: Array<String>
        get() = intent.getStringArrayExtra(EzResult.EXTRA_REQUESTED_PERMISSIONS) ?: arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val notGranted = requested.filter { !EzPermission.isGranted(this, it) }
        if (notGranted.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, notGranted.toTypedArray(), EzResult.CODE_PERMISSION)
        } else {
            sendResult(ArrayList(requested.toList()), ArrayList(), ArrayList())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != EzResult.CODE_PERMISSION) return
        val granted = ArrayList(requested.filter { EzPermission.isGranted(this, it) })
        val denied = ArrayList<String>()
        val permanentlyDenied = ArrayList<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
                if (permission !in granted) granted += permission
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                denied += permission
            } else {
                permanentlyDenied += permission
            }
        }
        sendResult(granted, denied, permanentlyDenied)
    }

    private fun sendResult(granted: ArrayList<String>, denied: ArrayList<String>, permanentlyDenied: ArrayList<String>) {
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>(EzResult.EXTRA_RESULT_RECEIVER)
        receiver?.send(EzResult.CODE_PERMISSION, Bundle().apply {
            putStringArrayList(EzResult.EXTRA_GRANTED_PERMISSIONS, granted)
            putStringArrayList(EzResult.EXTRA_DENIED_PERMISSIONS, denied)
            putStringArrayList(EzResult.EXTRA_PERMANENTLY_DENIED_PERMISSIONS, permanentlyDenied)
        })
        finish()
    }
}
