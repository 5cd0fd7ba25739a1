/*
 * Holds a required access string with an optional message and optional access and refresh tokens.
 */
package com.rallelio.staging

data class AuthResult(
    val access: String,
    val message: String?,
    val accessToken: String?,
    val refreshToken: String?
)
