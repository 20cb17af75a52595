/*
 * Value record for a skin; variant is kept as a plain string.
 */
package com.prilelor.launcher.core

data class MCSkin(val id: String, val state: String, val url: String, val variant: String)
