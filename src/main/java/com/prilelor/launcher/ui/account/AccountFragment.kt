/*
 * Manages the account screen: adding offline accounts, Microsoft sign-in, choosing the current
 * account and deleting accounts. The accounts list is shared by reference with the adapter.
 * loadAccounts refills that list from AccountManager, notifies the adapter and shows or hides the
 * empty message. Each change to the accounts ends by calling loadAccounts and then
 * onAccountsChanged. The current account is kept in Prefs as a username. onCreateView must set up
 * the views and the adapter before any loadAccounts call, because those fields are lateinit.
 */
package com.prilelor.launcher.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.prilelor.launcher.R
import com.prilelor.launcher.core.MicrosoftAuth
import com.prilelor.launcher.data.Account
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.data.Prefs
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {

    private lateinit var microsoftLoginBtn: MaterialButton
    private lateinit var usernameEdit: EditText
    private lateinit var addOfflineBtn: MaterialButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var adapter: AccountAdapter
    /**
     * This list is changed in place rather than replaced, so the adapter, which holds the same
     * instance, sees every reload.
     */
    private val accounts = mutableListOf<Account>()

    // 回调：账号列表变更时调用
    var onAccountsChanged: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_account, container, false)

        microsoftLoginBtn = view.findViewById(R.id.microsoftLoginBtn)
        usernameEdit      = view.findViewById(R.id.usernameEdit)
        addOfflineBtn     = view.findViewById(R.id.addOfflineBtn)
        recyclerView      = view.findViewById(R.id.recyclerView)
        emptyText         = view.findViewById(R.id.emptyText)

        adapter = AccountAdapter(accounts,
            onSelect = { selectAccount(it) },
            onDelete = { deleteAccount(it) }
        )
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        microsoftLoginBtn.setOnClickListener { startMicrosoftLogin() }
        addOfflineBtn.setOnClickListener { addOffline() }

        loadAccounts()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each resume so that accounts changed while the screen was away are shown.
        loadAccounts()
    }

    // ── 微软登录 ────────────────────────────────────────────────
    private fun startMicrosoftLogin() {
        val ctx = context ?: return
        // The dialog passes back a code, which handleMicrosoftCode trades for an account.
        val dialog = MicrosoftLoginDialog(ctx) { code -> handleMicrosoftCode(code) }
        dialog.show()
    }

    private fun handleMicrosoftCode(code: String) {
        val ctx = context ?: return
        // The login runs in a coroutine tied to the fragment's lifecycle. Any exception from
        // completeLogin shows its message in a toast instead of adding an account.
        lifecycleScope.launch {
            try {
                val account = MicrosoftAuth.completeLogin(ctx, code)
                loadAccounts()
                onAccountsChanged?.invoke()
                Toast.makeText(ctx, "登录成功！欢迎 ${account.username}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "登录失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ── 账号列表与离线账号 ──────────────────────────────────────
    private fun loadAccounts() {
        // Returns without doing anything while detached. Otherwise it replaces the whole list, so
        // entries removed in storage also disappear from the screen.
        val ctx = context ?: return
        accounts.clear()
        accounts.addAll(AccountManager.list(ctx))
        adapter.notifyDataSetChanged()
        emptyText.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun addOffline() {
        val ctx = context ?: return
        // The checks run in order: empty, longer than 16 characters, allowed characters, then
        // duplicates. For example, "  Steve_1 " trims to "Steve_1" (7 characters) and passes,
        // while "Steve-1" fails because of the hyphen.
        val name = usernameEdit.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(ctx, R.string.account_empty, Toast.LENGTH_SHORT).show(); return
        }
        if (name.length > 16) {
            Toast.makeText(ctx, R.string.account_too_long, Toast.LENGTH_SHORT).show(); return
        }
        if (!name.matches(Regex("[a-zA-Z0-9_]+"))) {
            Toast.makeText(ctx, R.string.account_invalid, Toast.LENGTH_SHORT).show(); return
        }
        if (AccountManager.exists(ctx, name)) {
            Toast.makeText(ctx, R.string.account_exists, Toast.LENGTH_SHORT).show(); return
        }
        val acc = AccountManager.addOffline(ctx, name)
        // A newly added offline account becomes the current one right away.
        Prefs.currentAccount = acc.username
        usernameEdit.text.clear()
        loadAccounts()
        onAccountsChanged?.invoke()
        Toast.makeText(ctx, R.string.account_added, Toast.LENGTH_SHORT).show()
    }

    private fun selectAccount(acc: Account) {
        val ctx = context ?: return
        // 正版账号：在后台刷新账号
        if (acc.type == "microsoft") {
            // The refresh is started and not waited for. The selection below takes effect at once,
            // and a failed refresh is ignored.
            lifecycleScope.launch {
                try {
                    MicrosoftAuth.refreshAccount(ctx, acc.username)
                } catch (e: Exception) {
                    // 刷新失败时忽略
                }
            }
        }
        Prefs.currentAccount = acc.username
        loadAccounts()
        onAccountsChanged?.invoke()
    }

    private fun deleteAccount(acc: Account) {
        val ctx = context ?: return
        // Deletion only happens when the user confirms; cancelling does nothing.
        AlertDialog.Builder(ctx)
            .setTitle(R.string.confirm_delete)
            .setMessage("确定删除账户 \"${acc.username}\" 吗？")
            .setPositiveButton(R.string.delete) { _, _ ->
                AccountManager.delete(ctx, acc.username)
                // Resets the stored current account so it no longer names the removed account.
                if (Prefs.currentAccount == acc.username) Prefs.currentAccount = ""
                loadAccounts()
                onAccountsChanged?.invoke()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
