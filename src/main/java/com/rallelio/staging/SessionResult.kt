package com.rallelio.staging

/**
 * The token pair that a refresh returns.
 */
data class SessionResult(val accessToken: String, val refreshToken: String)
