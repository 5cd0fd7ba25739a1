/*
 * Keeps an access token and a refresh token in private shared preferences, each encrypted with an
 * AES-GCM key held in the Android Keystore under a fixed alias. save encrypts both values and
 * writes them, the readers decrypt on demand, and key() creates the key on first use. Each stored
 * value is the Base64 of the IV followed by the ciphertext. Any decryption failure wipes every
 * stored entry.
 */
package com.rallelio.staging

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("rallelio_secure_session", Context.MODE_PRIVATE)

    fun save(accessToken: String, refreshToken: String) {
        preferences.edit()
            .putString("access", encrypt(accessToken))
            .putString("refresh", encrypt(refreshToken))
            .apply()
    }

    fun accessToken(): String? = decrypt(preferences.getString("access", null))
    fun refreshToken(): String? = decrypt(preferences.getString("refresh", null))
    /**
     * Checks only that the refresh entry exists, not that it still decrypts.
     */
    fun hasSession(): Boolean = preferences.contains("refresh")

    fun clear() = preferences.edit().clear().apply()

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
            init(spec)
        }.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // Randomized encryption is required, so the cipher picks its own IV. The IV is prepended
        // so decrypt can split off the first IV_BYTES.
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(payload: String?): String? {
        payload ?: return null
        return try {
            val input = Base64.decode(payload, Base64.NO_WRAP)
            // A payload of 12 bytes or fewer holds no ciphertext after the IV, so it returns null
            // without clearing.
            if (input.size <= IV_BYTES) return null
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // 128 is the GCM tag length in bits, and doFinal throws if the tag check fails.
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, input.copyOfRange(0, IV_BYTES)))
            }
            String(cipher.doFinal(input.copyOfRange(IV_BYTES, input.size)), Charsets.UTF_8)
        } catch (_: Exception) {
            // Any failure, such as bad Base64 or a tag mismatch, erases both tokens and so ends
            // the session.
            clear()
            null
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "rallelio_staging_session_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * decrypt assumes every stored IV has this length.
         */
        const val IV_BYTES = 12
    }
}
