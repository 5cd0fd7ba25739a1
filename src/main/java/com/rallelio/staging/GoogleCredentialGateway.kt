/*
 * Suspends while the Credential Manager runs the Sign in with Google flow, then returns the
 * resulting ID token with the caller's nonce set on the request. A blank configured client id or
 * an unexpected credential type throws IllegalStateException, and errors from getCredential
 * propagate unchanged.
 */
package com.rallelio.staging

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import androidx.credentials.GetCredentialRequest

class GoogleCredentialGateway {
    suspend fun idToken(context: Context, nonce: String): String {
        // Google web client id from the build; left blank until sign-in is configured
        val webClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        check(webClientId.isNotBlank()) { "Falta configurar el cliente web de Google" }

        val option = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(nonce)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        val response = CredentialManager.create(context).getCredential(context, request)
        val credential = response.credential
        // Sign in with Google returns its token wrapped in a CustomCredential, so both the class
        // and the type string are checked before parsing.
        check(
            credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "Google devolvió un tipo de credencial inesperado" }

        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
