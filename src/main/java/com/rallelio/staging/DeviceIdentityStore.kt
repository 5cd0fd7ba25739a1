/*
 * Keeps one random UUID per installation in private shared preferences, creating it on the first
 * request and reusing it afterward.
 */
package com.rallelio.staging

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class DeviceIdentityStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("rallelio_device", Context.MODE_PRIVATE)

    fun installationId(): String {
        val existing = preferences.getString("installation_id", null)
        if (existing != null) return existing

        val created = UUID.randomUUID().toString()
        // apply() persists asynchronously, so the new id is returned before the write necessarily
        // completes.
        preferences.edit().putString("installation_id", created).apply()
        return created
    }
}
