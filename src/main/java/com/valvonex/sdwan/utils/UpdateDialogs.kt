/*
 * Asks the server whether the app needs an update, then either continues through the callback or
 * shows a dialog that cannot be dismissed. With no host or port configured, or when the request
 * fails, it continues at once. needupdate picks the path: "0" continues, "1" continues after
 * either button, and any other value closes all activities once a button is pressed. The positive
 * button first opens the response's path under https with the configured host and port.
 */
package com.valvonex.sdwan.utils

import android.app.Activity
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.valvonex.sdwan.App
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.UpdateRequest
import com.valvonex.sdwan.res.UpdateCheckResponse

class UpdateDialogs {
    companion object {
        fun checkUpdate(aty: Activity,  callback: () -> Unit) {
            // No server is configured, so it continues without checking.
            if (TextUtils.isEmpty(SdwanSettings.host) || TextUtils.isEmpty(SdwanSettings.post)) {
                callback()
                return
            }

            ApiClient.getInstance().sendRequest(
                UpdateRequest(),
                UpdateCheckResponse::class.java,
                { response ->
                    SdwanSettings.serviceType = response.service_type
                    // Only the string "0" skips the dialog; any other value, including null, shows
                    // it.
                    when(response.needupdate) {
                        "0" -> callback()
                        else -> showWarningDialog(aty, response,callback)
                    }
                },
                {
                    // A failed request is treated the same as no update needed.
                    callback()
                }
            )
        }

        /**
         * 显示警告弹窗
         */
        private fun showWarningDialog(
            activity: Activity,
            response: UpdateCheckResponse,
            callback: () -> Unit

        ) {
            // Both buttons branch on needupdate the same way, so for values other than "1" the app
            // is closed even after the update link opens.
            AlertDialog.Builder(activity)
                .setTitle("警告")
                .setMessage("检测到新版本有重要变动，如果不更新将影响您的使用，请确认更新！")
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                    // 取消后逻辑
                    when (response.needupdate) {
                        "1" -> callback()
                        else -> App.finishAll()
                    }
                }
                .setPositiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    // 确定后执行跳转
                    if (!TextUtils.isEmpty(response.url)) {
                        // 打开更新链接
                        NetworkUtils.openUrl(
                            "https://${SdwanSettings.host}:${SdwanSettings.post}${response.url!!}"
                        )
                    }

                    // Runs after the link is opened, or directly when url is empty.
                    when (response.needupdate) {
                        "1" -> callback()
                        else -> App.finishAll()
                    }
                }
                .setCancelable(false) // 禁止点击外部关闭
                .show()
        }
    }
}
