/*
 * Binds each ServerItem to one row showing its icon, its name and a checked or normal mark, and
 * reports taps through onItemClickListener.
 */
package com.system.app.a.fox.activity.server

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qulik.fox.app.R
import com.system.app.a.fox.bean.ServerItem
import com.system.app.a.fox.databinding.ItemServersBinding

class ServersAdapter(val data: List<ServerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onItemClickListener: ((ServerItem) -> Unit)? = null
    inner class ServerHolder(val binding: ItemServersBinding) : RecyclerView.ViewHolder(binding.rootView)
    override fun getItemCount(): Int = data.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ServerHolder.
        val viewHolder = holder as ServerHolder
        val item = data[position]
        viewHolder.binding.apply {
            this.serverIcon.setImageResource(item.icon)
            this.serverName.text = item.name
            this.mark.setImageResource(
                if (item.isChecked) R.mipmap.icon_server_connected else
                    R.mipmap.icon_server_normal
            )
            // The click listener is set anew on every bind, so it refers to the row's current
            // item. Taps on the checked item are ignored, so choosing the current server again
            // does nothing.
            rootView.setOnClickListener {
                if (!item.isChecked) onItemClickListener?.invoke(item)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ServerHolder(ItemServersBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }
}
