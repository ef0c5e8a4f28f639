/*
 * Shows device information pairs from ZtnaScanReport.getDeviceInfo() in a list. Each pair's first
 * value goes to the title and its second to the content. The adapter keeps no copy. getItemCount
 * and onBindViewHolder both call getDeviceInfo each time, so every row reflects the shared report
 * at bind time.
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
import com.valvonex.sdwan.request.ZtnaScanReport
import com.sdwan.sslvpn.R

class MoreInfoSenseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_sense)
        ImmersionBar.with(this).statusBarView(findViewById<View>(R.id.v_status)).statusBarDarkFont(false).init()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<RecyclerView>(R.id.rv_sense_content).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_sense_content).adapter =
           SenseAdapter(this)
    }

    /**
     * Rows come straight from the shared ZtnaScanReport.getDeviceInfo() on every call. If that list
     * changes size while shown, the adapter must be notified, or position can fall outside it.
     */
    private class SenseAdapter(
        context: Context
    ) : RecyclerView.Adapter<SenseViewHolder>() {

        override fun onBindViewHolder(holder: SenseViewHolder, position: Int) {
            // Reads the report again on each bind, so the value shown is whatever is at this index
            // now.
            val item = ZtnaScanReport.getDeviceInfo()[position]
            // A null entry is hidden with GONE but still counted, and VISIBLE is restored for
            // recycled holders.
            if (item == null) {
                holder.itemView.visibility = View.GONE
            } else {
                holder.itemView.visibility = View.VISIBLE
                holder.bindData(item.first,item.second)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SenseViewHolder {
            return SenseViewHolder(parent.context)
        }

        override fun getItemCount(): Int {
            return ZtnaScanReport.getDeviceInfo().size
        }
    }

    /**
     * Reuses the tv_address and tv_sub ids from the shared row layout. The view is inflated with a
     * null parent, so init sets the layout params.
     */
    private class SenseViewHolder(
        context: Context,
        itemView: View = View.inflate(
            context,
            R.layout.item_more_sense_info, null
        )
    ) :
        RecyclerView.ViewHolder(itemView) {

        private val title: TextView
        private val content: TextView

        init {
            title = itemView.findViewById(R.id.tv_address)
            content = itemView.findViewById(R.id.tv_sub)
            this.itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        /**
         * t fills the title and c fills the content, matching first and second of the report pair.
         */
        fun bindData(t: String, c: String) {
            title.text = t
            content.text = c
        }
    }

}
