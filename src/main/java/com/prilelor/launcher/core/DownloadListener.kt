/*
 * Groups optional callbacks for progress, finished files, log lines, errors and overall
 * completion, together with a mutable cancelled flag.
 */
package com.prilelor.launcher.core

class DownloadListener(
    val onProgress: ((done: Long, total: Long, speed: String) -> Unit)? = null,
    val onFileDone: ((name: String) -> Unit)? = null,
    val onLog: ((msg: String) -> Unit)? = null,
    val onError: ((msg: String) -> Unit)? = null,
    val onAllDone: (() -> Unit)? = null,
    var cancelled: Boolean = false
)
