/*
 * Routes debug logging through one shared Logger whose flag starts off and, once set, stays on for
 * the process, so log calls made before that are dropped.
 */
package com.valvonex.sdwan

import android.app.Activity
import android.util.Log
import android.widget.Toast

/**
 * Debug output goes to Logcat, and only after debugging is opened from Settings or the gateway
 * screen.
 */
object DebugUtils {
    val logger = Logger()

    @JvmStatic
    fun log(tag: String, msg: String) = logger.log(tag, msg)

    class Logger {
        @Volatile
        private var enabled = false
        private var titleClicks = 0

        fun isEnabled() = enabled

        fun log(tag: String, msg: String) {
            if (enabled) Log.d(tag, msg)
        }

        fun openDebug(activity: Activity) {
            if (enabled) return
            enabled = true
            Toast.makeText(activity, "调试模式已开启", Toast.LENGTH_SHORT).show()
        }

        // Five taps on the title open debugging
        fun onTitleClick(activity: Activity) {
            // titleClicks is never reset, so every tap from the fifth on calls openDebug, which
            // returns at once when debugging is already on.
            if (++titleClicks >= 5) openDebug(activity)
        }
    }
}
