/*
 * Shows each entry of an AccessList's list as one RecyclerView row, built with an ItemViewHolder,
 * and collapses rows whose entry is null.
 */
package com.valvonex.sdwan.ui.activity

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvonex.sdwan.acl.AccessList

internal class ItemListAdapter(data: AccessList) : RecyclerView.Adapter<ItemViewHolder>() {
    private val dataSource:AccessList = data

    override fun getItemCount(): Int {
        return dataSource.list.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = dataSource.list[position]
        // A null entry still counts toward getItemCount, so its row exists and is hidden rather
        // than skipped.
        if (item == null) {
            holder.itemView.visibility = View.GONE
            return
        }
        // A recycled holder may have been hidden for a null entry earlier, so visibility is
        // restored before binding.
        holder.itemView.visibility = View.VISIBLE
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(parent.context)
    }
}
