/*
 * Runs a block later on the main or IO dispatcher, and renders a millisecond duration as a string
 * of days, hours, minutes and seconds; the companion functions share no state.
 */
package com.valvonex.sdwan.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppUtils {
    companion object {
        /**
         * Returns at once, and the GlobalScope coroutine follows no lifecycle, so f still runs
         * after timeout milliseconds.
         */
        fun runOnUI(timeout: Long = 0, f: () -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                kotlinx.coroutines.delay(timeout)
                f.invoke()
            }
        }

        fun runOnIO(timeout: Long = 0, f: () -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {
                kotlinx.coroutines.delay(timeout)
                f.invoke()
            }
        }

        /**
         * Example: 90061000 ms gives 1天1小时1分1秒, and 3600000 ms gives 1小时0分0秒, since only leading
         * zero units are dropped; anything under 1000, including negatives, gives 0秒.
         */
        fun formatDuration(duration: Long): String {
            val totalSeconds = duration / 1000
            if (totalSeconds < 1) {
                return "0秒"
            }
            var result = "${totalSeconds % 60}秒"

            val totalMinutes = totalSeconds / 60
            if (totalMinutes < 1) {
                return result
            }
            result = "${totalMinutes % 60}分" + result

            val totalHours = totalMinutes / 60
            if (totalHours < 1) {
                return result
            }
            result = "${totalHours % 24}小时" + result

            val totalDays = totalHours / 24
            if (totalDays < 1) {
                return result
            }
            return "${totalDays}天$result"
        }
    }
}
