package com.rallelio.staging

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private val api = RallelioApi(System.getProperty("rallelio.apiBaseUrl") ?: BuildConfig.API_BASE_URL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is bound to api before setContent, so RallelioRoot never composes with an api
        // lacking it.
        val sessions = SecureSessionStore(applicationContext)
        api.bindSessionStore(sessions)
        val installationId = DeviceIdentityStore(applicationContext).installationId()
        setContent {
            RallelioTheme {
                RallelioRoot(api = api, sessions = sessions, installationId = installationId)
            }
        }
    }
}
