/*
 * Holds an access token, a refresh token and expiresIn as a Long.
 */
package com.prilelor.launcher.core

data class MicrosoftAuthResult(val accessToken: String, val refreshToken: String, val expiresIn: Long)
