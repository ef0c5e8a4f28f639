/*
 * Holds one row inflated from item_more_info and shows an AccessListBean's addr and mask in two
 * text views; the adapter creates it and calls bind for each position.
 */
package com.valvonex.sdwan.ui.activity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvonex.sdwan.acl.AccessListBean
import com.sdwan.sslvpn.R

internal class ItemViewHolder(context: Context, itemView: View = View.inflate(context, R.layout.item_more_info, null)) :
    RecyclerView.ViewHolder(itemView) {
    private val addressView: TextView = itemView.findViewById(R.id.tv_address)
    private val subView: TextView = itemView.findViewById(R.id.tv_sub)

    /**
     * Inflating with a null parent gives the row no layout params, so they are set here to fill
     * the list's width and wrap the row's height.
     */
    init {
        itemView.layoutParams =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }

    fun bind(item: AccessListBean) {
        addressView.text = item.addr
        subView.text = item.mask
    }
}
