/*
 * Lists the access rules held in SdwanSettings.ztnaAclList. onCreate first calls loadAccess, which
 * copies each rule into a ZtnaAccessBean and passes it to a ZtnaAccessManager. Only after that
 * does it attach an AccessAdapter that reads the same manager's list by position. No notify call
 * follows, so the rows reflect the list as loaded in onCreate. Rows are bound only while
 * SdwanSettings.isServiceTypeOne is true, and tapping a row opens AccessDetailAlertDiaglog for
 * that bean.
 */
package com.valvonex.sdwan.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.acl.ZtnaAccessManager
import com.valvonex.sdwan.ui.view.AccessDetailAlertDiaglog
import com.sdwan.sslvpn.R
import java.util.concurrent.CopyOnWriteArrayList

class MoreInfoAccessActivity : BaseActivity() {

    /**
     * Filled once by loadAccess and afterwards only read by the adapter.
     */
    private val accessList: ZtnaAccessManager =
        ZtnaAccessManager(CopyOnWriteArrayList())

    private fun loadAccess() {
        // Beans go through addOrMerge rather than a plain add, so the row count comes from
        // ZtnaAccessManager's merge rules, not from the size of the source list.
        SdwanSettings.ztnaAclList.list.forEach {
            // The third constructor parameter keeps its default value
            accessList.addOrMerge(
                ZtnaAccessManager.ZtnaAccessBean(
                    it.domainName, it.host, mask = it.mask, port = it.port,
                    protocal = it.protocal, addrType = it.addrType
                )
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_access)
        ImmersionBar.with(this).statusBarView(findViewById<View>(R.id.v_status)).statusBarDarkFont(false).init()
        // Must run before the adapter is set below, because the adapter reads accessList.list and
        // is never notified of later changes.
        loadAccess()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<RecyclerView>(R.id.rv_content).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_content).adapter =
            AccessAdapter(accessList)
    }

    class AccessAdapter(
        private val accessList: ZtnaAccessManager
    ) : RecyclerView.Adapter<AccessViewHolder>() {

        override fun onBindViewHolder(holder: AccessViewHolder, position: Int) {
            // When the flag is false, nothing here touches the holder's views, visibility or click
            // listener.
            if (SdwanSettings.isServiceTypeOne) {
                val item = accessList.list[position]
                // A null element is hidden with GONE rather than dropped, so it still counts in
                // getItemCount.
                if (item == null) {
                    holder.itemView.visibility = View.GONE
                } else {
                    // Recycled holders may have been hidden for a null element, so visibility is
                    // set back explicitly.
                    holder.itemView.visibility = View.VISIBLE
                    holder.bindData(item.getAddress(), item.getPortRange(), item.getProtocolName())
                    // The listener is replaced on each bind, so a recycled row opens the item at
                    // its current position.
                    holder.itemView.setOnClickListener {
                        AccessDetailAlertDiaglog.show(true,item)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessViewHolder {
            return AccessViewHolder(parent.context)
        }

        override fun getItemCount(): Int {
            return accessList.list.size
        }
    }

    /**
     * The default itemView is inflated with a null parent, which is why init assigns
     * RecyclerView.LayoutParams itself.
     */
    class AccessViewHolder(
        context: Context,
        itemView: View = View.inflate(
            context,
            R.layout.item_more_access_info, null
        )
    ) :
        RecyclerView.ViewHolder(itemView) {

        private val ipText: TextView
        private val portText: TextView
        private val protoText: TextView

        init {
            ipText = itemView.findViewById(R.id.tv_address)
            portText = itemView.findViewById(R.id.tv_port)
            protoText = itemView.findViewById(R.id.tv_protocol)
            // Full width and wrap-content height, since inflating without a parent supplies no
            // layout params.
            this.itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        fun bindData(ip: String, port: String, proto: String) {
            if (SdwanSettings.isServiceTypeOne) {
                ipText.text = ip
                portText.text = port
                protoText.text = proto
            }
        }
    }


}
