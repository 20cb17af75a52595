/*
 * Exposes the launcher's settings as typed properties backed by one private SharedPreferences
 * file. init must run before any property is touched, or the lateinit field throws. Each getter
 * returns a fixed default when its key is absent. Each setter queues an asynchronous write with
 * apply.
 */
package com.prilelor.launcher.data

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var prefs: SharedPreferences
    private const val NAME = "nebula_launcher"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * An empty string means no path has been stored; the getter never returns null.
     */
    var javaPath: String
        get() = prefs.getString("java_path", "") ?: ""
        set(v) = prefs.edit().putString("java_path", v).apply()

    var minMemory: Int
        get() = prefs.getInt("min_memory", 1024)
        set(v) = prefs.edit().putInt("min_memory", v).apply()

    /**
     * Reads and writes the same min_memory key as minMemory, so both names always hold the same
     * value.
     */
    var minMemoryMb: Int
        get() = prefs.getInt("min_memory", 1024)
        set(v) = prefs.edit().putInt("min_memory", v).apply()

    var maxMemory: Int
        get() = prefs.getInt("max_memory", 2048)
        set(v) = prefs.edit().putInt("max_memory", v).apply()

    /**
     * Shares the max_memory key with maxMemory, so the two stay identical.
     */
    var maxMemoryMb: Int
        get() = prefs.getInt("max_memory", 2048)
        set(v) = prefs.edit().putInt("max_memory", v).apply()

    /**
     * The default argument string applies only while no value is stored. Saving an empty string
     * keeps it empty.
     */
    var javaArgs: String
        get() = prefs.getString("java_args", "-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200") ?: ""
        set(v) = prefs.edit().putString("java_args", v).apply()

    var windowWidth: Int
        get() = prefs.getInt("window_width", 854)
        set(v) = prefs.edit().putInt("window_width", v).apply()

    var windowHeight: Int
        get() = prefs.getInt("window_height", 480)
        set(v) = prefs.edit().putInt("window_height", v).apply()

    var fullscreen: Boolean
        get() = prefs.getBoolean("fullscreen", false)
        set(v) = prefs.edit().putBoolean("fullscreen", v).apply()

    /**
     * Falls back to bmcl both when the key is absent and when getString yields null.
     */
    var downloadSource: String
        get() = prefs.getString("download_source", "bmcl") ?: "bmcl"
        set(v) = prefs.edit().putString("download_source", v).apply()

    var currentAccount: String
        get() = prefs.getString("current_account", "") ?: ""
        set(v) = prefs.edit().putString("current_account", v).apply()

    var selectedVersion: String
        get() = prefs.getString("selected_version", "") ?: ""
        set(v) = prefs.edit().putString("selected_version", v).apply()

    var themeMode: String
        get() = prefs.getString("theme_mode", "dark") ?: "dark"
        set(v) = prefs.edit().putString("theme_mode", v).apply()
}
