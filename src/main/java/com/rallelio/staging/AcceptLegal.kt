/*
 * Sends acceptance of the given legal document ids on the IO dispatcher, then opens the Profile
 * screen or shows an error message.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptLegal(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    ids: List<String>,
    token: MutableState<String?>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            // A null token throws here, and runCatching turns that into the shown message.
            api.acceptLegal(token.value!!, ids)
        }
    }.onSuccess {
        screen.value = AppScreen.Profile
    }.onFailure {
        message.value = it.userMessage(context)
    }
    busy.value = false
}
