/*
 * Picks registration, which also sends the invite code, or plain sign-in, and returns the API's
 * AuthResult for either.
 */
package com.rallelio.staging

internal suspend fun passwordAuth(
    register: Boolean,
    api: RallelioApi,
    email: String,
    password: String,
    installationId: String,
    inviteCode: String,
): AuthResult = if (register) {
    api.passwordRegister(email, password, installationId, inviteCode)
} else {
    api.passwordSignIn(email, password, installationId)
}
