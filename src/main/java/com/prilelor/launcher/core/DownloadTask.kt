package com.prilelor.launcher.core

import java.io.File

/**
 * Download task
 */
data class DownloadTask(
    val url: String,
    val dest: File,
    val sha1: String? = null,
    val size: Long = 0,
    val fallbackUrl: String? = null
)
