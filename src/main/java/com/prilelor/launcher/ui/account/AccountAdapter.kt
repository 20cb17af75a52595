/*
 * Shows each account as a list row with its name and type label, and colours the type of the row
 * whose username equals Prefs.currentAccount. It reads from the list passed in and keeps no copy,
 * so whoever owns that list must call a notify method after changing it. Taps on a row or its
 * delete button go straight to the two callbacks, so the owner decides what selecting or deleting
 * does.
 */
package com.prilelor.launcher.ui.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.prilelor.launcher.R
import com.prilelor.launcher.data.Account
import com.prilelor.launcher.data.Prefs

class AccountAdapter(
    private val items: List<Account>,
    private val onSelect: (Account) -> Unit,
    private val onDelete: (Account) -> Unit
) : RecyclerView.Adapter<AccountAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView      = view.findViewById(R.id.accountName)
        val type: TextView      = view.findViewById(R.id.accountType)
        val deleteBtn: MaterialButton = view.findViewById(R.id.deleteBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.username
        // Only the types "offline" and "microsoft" get fixed labels; any other type string is
        // shown as it is.
        val typeStr = when (item.type) {
            "offline"   -> "离线账户"
            "microsoft" -> "微软正版"
            else        -> item.type
        }
        // The current account is matched by username alone, so two entries with the same name
        // would both be marked.
        val isCurrent = Prefs.currentAccount == item.username
        holder.type.text = if (isCurrent) "$typeStr · 当前" else typeStr
        // Both branches set a colour because holders are reused, and a row that was once current
        // would otherwise keep the accent colour.
        if (isCurrent) {
            holder.type.setTextColor(holder.itemView.context.getColor(R.color.accent))
        } else {
            holder.type.setTextColor(holder.itemView.context.getColor(R.color.text_secondary))
        }
        // Listeners are set again on every bind so that a reused row reports its current item, not
        // the one it showed before.
        holder.itemView.setOnClickListener { onSelect(item) }
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }

    override fun getItemCount() = items.size
}
