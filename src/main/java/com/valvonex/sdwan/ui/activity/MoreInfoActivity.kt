package com.valvonex.sdwan.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.acl.AccessList
import com.valvonex.sdwan.acl.AccessListBean
import com.valvonex.sdwan.utils.NetworkUtils
import com.sdwan.sslvpn.R
import java.util.concurrent.CopyOnWriteArrayList

class MoreInfoActivity : BaseActivity() {

    private lateinit var accessList: AccessList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        ImmersionBar.with(this).statusBarView(findViewById<View>(R.id.v_status)).statusBarDarkFont(false).init()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        val list = CopyOnWriteArrayList<AccessListBean>()
        SdwanSettings.networkConfig?.routes?.forEach {
            val address = NetworkUtils.normalizeIpAddress(it.address ?: "")
            // A null address or sub is replaced by an empty string before normalizing.
            var sub = NetworkUtils.normalizeIpAddress(it.sub ?: "")
            // For IPv6 addresses the sub value is shown as received
            if (NetworkUtils.isIpv6Address(it.address ?: "")) {
                sub = it.sub ?: ""
            }
            list.add(AccessListBean(address, sub))
        }
        SdwanSettings.networkConfig?.dns?.let {
            // The single DNS value is added after every route, so it is always the last row.
            list.add(AccessListBean(NetworkUtils.normalizeIpAddress(it), "255.255.255.255"))
        }
        // accessList is lateinit, so this assignment must come before anything reads it.
        accessList = AccessList(list)
        findViewById<RecyclerView>(R.id.rv_content).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_content).adapter =
            ItemListAdapter(accessList)
    }
}
