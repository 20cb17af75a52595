/*
 * Value record for a cape; data class equality compares all four fields.
 */
package com.prilelor.launcher.core

data class MCCape(val id: String, val state: String, val url: String, val alias: String)
