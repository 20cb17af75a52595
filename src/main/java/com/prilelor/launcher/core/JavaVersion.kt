/*
 * Value record holding a Java version string, display name and description.
 */
package com.prilelor.launcher.core

data class JavaVersion(val version: String, val displayName: String, val description: String)
