/*
 * Shows a fixed list of VersionInfo as rows with the id, the type plus a shortened release time,
 * and install state, and passes row taps to onClick. Install state is asked of VersionManager on
 * each bind, so a row changes only when it is rebound.
 */
package com.prilelor.launcher.ui.versions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prilelor.launcher.R
import com.prilelor.launcher.core.VersionInfo
import com.prilelor.launcher.core.VersionManager

class VersionAdapter(
    private val items: List<VersionInfo>,
    private val onClick: (VersionInfo) -> Unit
) : RecyclerView.Adapter<VersionAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_version, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.id
        // take(10) keeps at most the first ten characters of releaseTime, and a shorter string is
        // shown whole.
        holder.info.text = "${item.type} · ${item.releaseTime.take(10)}"
        val ctx = holder.itemView.context
        val installed = VersionManager.isInstalled(ctx, item.id)
        holder.status.text = if (installed) "✓ 已安装" else "未安装"
        holder.status.setTextColor(ctx.getColor(if (installed) R.color.accent else R.color.warn))
        // The listener is set again on each bind, so a recycled holder reports its current item
        // and not the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.versionName)
        val info: TextView = view.findViewById(R.id.versionInfo)
        val status: TextView = view.findViewById(R.id.installStatus)
    }
}
