/*
 * Shows a second more-info screen with a back icon and two text buttons, which open the access and
 * sense info activities on top of this one.
 */
package com.valvonex.sdwan.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.sdwan.sslvpn.R

class MoreInfo2Activity : BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more2)

        // The v_status view backs the status bar, which uses light icons.
        ImmersionBar.with(this).statusBarView(findViewById(R.id.v_status)).statusBarDarkFont(false).init()

        //返回图标点击监听器
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        // The back icon acts like the system back action, which closes this screen.
        ivBack.setOnClickListener { onBackPressed() }
        //按钮，跳转到 access
        findViewById<TextView>(R.id.tv_acl).setOnClickListener {
            val intent = Intent(this, MoreInfoAccessActivity::class.java)
            startActivity(intent)
        }
        //按钮，跳转到 sense
        findViewById<TextView>(R.id.tv_sense).setOnClickListener {
            val intent = Intent(this, MoreInfoSenseActivity::class.java)
            startActivity(intent)
        }
    }
}
