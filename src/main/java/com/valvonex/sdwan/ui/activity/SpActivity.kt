/*
 * Shows a splash screen that sends two SPA packets on a background coroutine, then on the main
 * thread starts an update check and a runtime permission request side by side. The update check's
 * callback and both permission outcomes call launchNextScreen, which counts calls in readyCount
 * and only acts on the second. It then opens ConfigActivity when the saved host or post is empty
 * or isChangeConfining is set, otherwise LoginActivity, and finishes. The coroutine is kept in
 * loadJob so onDestroy can cancel it. onRequestPermissionsResult only logs results for its own
 * request code.
 */
package com.valvonex.sdwan.ui.activity

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.utils.NotificationUtils
import com.valvonex.sdwan.utils.SpaSender
import com.valvonex.sdwan.utils.UpdateDialogs
import com.sdwan.sslvpn.R
import com.yanzhenjie.permission.AndPermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpActivity : BaseActivity() {
    /**
     * Lets onDestroy cancel the splash coroutine if the activity goes away before the sends and
     * delays finish.
     */
    private  var loadJob: Job?=null
    private val permissionRequestCode = 1001
    /**
     * Read by index alongside grantResults in onRequestPermissionsResult, so its order must match
     * that request's permission order.
     */
    private val requiredPermissions = arrayOf(
        permission.ACCESS_NOTIFICATION_POLICY
    )

    private fun requestPermissions() {
        AndPermission.with(this).runtime()
            .permission(
                permission.READ_EXTERNAL_STORAGE,
                permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION
            ).onGranted { permissions: List<String?> ->
                // 这些权限被允许
                for (per in permissions) {
                    DebugUtils.log(
                        "RequestPerssion",
                        "$per permission are allowed."
                    )
                }
                // A grant and a denial both count as the permission step finishing, so the app
                // moves on either way.
                launchNextScreen()
            }.onDenied { permissions: List<String?> ->
                // 这些权限不被允许
                for (per in permissions) {
                    DebugUtils.log(
                        "RequestPerssion",
                        "$per permission are not allowed."
                    )
                }
                // Only missing location access gets a toast, because without it the wifi SSID
                // cannot be sensed; a denied storage permission is only logged.
                if (permissions.contains(permission.ACCESS_FINE_LOCATION) ||
                    permissions.contains(permission.ACCESS_COARSE_LOCATION)
                ) {
                    Toast.makeText(this, "权限未允许，应用无法感知wifi ssid!", Toast.LENGTH_LONG).show()
                }
                launchNextScreen()
            }
            .start()
    }


    // Proceeds only once both the update check and the permission request have finished
    private var readyCount = 0
    private fun launchNextScreen() {
        // Pre-increment means the first caller sees 1 and returns, and the second sees 2 and
        // continues, whichever of the two steps finishes first.
        if (++readyCount < 2) return
        // A missing host or post, or a pending config change, sends the user to configuration
        // instead of login.
        val intent = if (TextUtils.isEmpty(SdwanSettings.host)
            || TextUtils.isEmpty(SdwanSettings.post)
            || SdwanSettings.isChangeConfining
        ) {
            Intent(this, ConfigActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }

        startActivity(intent)
        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp)
        ImmersionBar.with(this)
            .statusBarColorInt(Color.TRANSPARENT)
            .statusBarDarkFont(true)
            .init()

        // With notifications off, channel settings are opened, and loading still starts straight
        // after.
        if (!NotificationUtils.areNotificationsEnabled(this)) {
            NotificationUtils.openChannelSettings(this)
        }


        LoadingDiaglog.show()
        // The sends and delays run on the IO dispatcher so they do not block the UI; the dialog
        // and permission steps switch back to Main.
        loadJob = GlobalScope.launch(Dispatchers.IO) {
            SpaSender.sendSpa()
            // Two sends are spaced by a short gap, then a one-second wait passes before the UI
            // continues.
            delay(20L)
            SpaSender.sendSpa()
            delay(1000)

            withContext(Dispatchers.Main) {
                LoadingDiaglog.dismissCurrent()
                // The callback is the update step's half of the two calls launchNextScreen waits
                // for.
                UpdateDialogs.checkUpdate(this@SpActivity) {
                    launchNextScreen()
                }
                requestPermissions()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loadJob?.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored.
        if (requestCode == permissionRequestCode) {
            DebugUtils.log(
                "permission",
                "perm permissionRequestCode:$permissionRequestCode; size:${grantResults.size}"
            )
            for ((index, grantResult) in grantResults.withIndex()) {
                DebugUtils.log("permission", "perm grant:$grantResult")
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    DebugUtils.log("permission", "权限(${requiredPermissions[index]})被授予")
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[index])) {
                    DebugUtils.log("permission", "权限(${requiredPermissions[index]})未开启")
                } else {
                    DebugUtils.log("permission", "权限(${requiredPermissions[index]})被拒绝")
                }
            }
        }
    }
}
