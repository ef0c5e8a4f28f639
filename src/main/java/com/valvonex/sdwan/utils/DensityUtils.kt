/*
 * Converts dp to pixels with the app's display density, adding 0.5 before truncating.
 */
package com.valvonex.sdwan.utils

import com.valvonex.sdwan.App

class DensityUtils {
    companion object {
        fun dpToPx(dp: Int): Int {
            val scale = App.getAppContext().resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }
}
