/*
 * Starts the SPA background timer and marks BaseActivity as allowed. It then opens MainActivity
 * when MyVPNService is running, or SpActivity otherwise, with no transition animation, and closes
 * itself.
 */
package com.valvonex.sdwan.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.valvonex.sdwan.MyVPNService
import com.valvonex.sdwan.utils.SpaSender

class StartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SpaSender.startBackgroundTimer(this.applicationContext)
        val targetClass =
                if (MyVPNService.isRunning())
                    MainActivity::class.java
                else
                    SpActivity::class.java
        BaseActivity.setAllowed(true)
        startActivity(Intent(this, targetClass))
        overridePendingTransition(0, 0)
        finish()
    }
}
