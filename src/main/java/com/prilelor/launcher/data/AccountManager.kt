/*
 * Keeps the process-wide list of launcher accounts in memory and mirrors it to accounts.json in
 * the app's files directory. Every public lookup or change first calls load, which reads the file
 * at most once per process. Each change then calls save, which rewrites the whole list. Accounts
 * are keyed by username: upsert and remove act on every entry with that name.
 */
package com.prilelor.launcher.data

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray

object AccountManager {
    private var accounts: MutableList<Account> = mutableListOf()
    /**
     * Set before the file is read, so a failed parse is not retried on later calls.
     */
    private var loaded = false

    private fun file(context: Context) = File(context.filesDir, "accounts.json")

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val f = file(context)
        if (!f.exists()) return
        // A parse failure partway through keeps the entries read so far. The unreadable file is
        // kept as accounts.json.bak, so the next save cannot lose the rest.
        try {
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                accounts.add(Account.fromJson(arr.getJSONObject(i)))
            }
        } catch (_: Exception) { runCatching { f.copyTo(File(f.path + ".bak"), overwrite = true) } }
    }

    /**
     * Rewrites the full list as JSON indented by two spaces. Any error is dropped silently, and
     * the in-memory list stays as it is.
     */
    fun save(context: Context) {
        try {
            val arr = JSONArray()
            accounts.forEach { arr.put(it.toJson()) }
            file(context).writeText(arr.toString(2))
        } catch (_: Exception) {}
    }

    /**
     * Returns a copy, so callers cannot change the stored list through it.
     */
    fun listAll(context: Context): List<Account> { load(context); return accounts.toList() }
    fun list(context: Context): List<Account> = listAll(context)
    fun exists(context: Context, username: String): Boolean { load(context); return accounts.any { it.username == username } }
    fun delete(context: Context, username: String) = remove(context, username)

    fun addOffline(context: Context, username: String): Account {
        load(context)
        // Only an offline entry counts as a match here. An account of another type with the same
        // name does not stop a second, offline entry being added.
        val existing = accounts.firstOrNull { it.username == username && it.type == "offline" }
        if (existing != null) return existing
        val acc = createOffline(username)
        accounts.add(acc)
        save(context)
        return acc
    }

    fun upsert(context: Context, account: Account) {
        load(context)
        // Removing first keeps one entry per username and moves the replaced account to the end of
        // the list.
        accounts.removeAll { it.username == account.username }
        accounts.add(account)
        save(context)
    }

    fun remove(context: Context, username: String) {
        load(context)
        accounts.removeAll { it.username == username }
        save(context)
    }

    fun get(context: Context, username: String): Account? {
        load(context)
        return accounts.firstOrNull { it.username == username }
    }

    fun createOffline(username: String): Account {
        val uuid = offlineUuid(username)
        // The token is the 40-character lowercase hex SHA-1 of a fixed prefix plus the name, so it
        // is the same on every call for that name.
        val token = sha1("NEBULA-$username")
        return Account(username = username, uuid = uuid, accessToken = token, type = "offline")
    }

    // Name-based (version 3) UUID derived from the offline player name
    private fun offlineUuid(name: String): String {
        val bytes = "OfflinePlayer:$name".toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(bytes)
        // Forces the version nibble to 3 and the variant bits to binary 10. For example, byte 0xA7
        // becomes 0x37 here, and 0xFF becomes 0xBF on the next line.
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x30).toByte()
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
        // ByteBuffer reads big-endian, so the first eight digest bytes form the high half of the
        // UUID.
        val bb = ByteBuffer.wrap(digest)
        val most = bb.long
        val least = bb.long
        return UUID(most, least).toString()
    }

    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
