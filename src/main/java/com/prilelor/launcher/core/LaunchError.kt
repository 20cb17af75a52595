/*
 * Exception type that carries only a message string, with no cause.
 */
package com.prilelor.launcher.core

class LaunchError(message: String) : Exception(message)
