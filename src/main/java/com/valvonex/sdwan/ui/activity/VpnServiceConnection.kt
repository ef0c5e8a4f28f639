/*
 * Receives bind callbacks for the VPN service but ignores both; MainActivity keeps it only to bind
 * and unbind.
 */
package com.valvonex.sdwan.ui.activity

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class VpnServiceConnection : ServiceConnection {
    //连接成功
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    //连接关闭
    override fun onServiceDisconnected(name: ComponentName?) {
        //ignored
    }
}
