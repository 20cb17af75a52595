package com.prilelor.launcher.core

/**
 * releaseTime stays raw text; no date parsing happens here.
 */
data class VersionInfo(val id: String, val type: String, val url: String, val releaseTime: String)
