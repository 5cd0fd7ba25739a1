/*
 * Saves the chosen interests through the API on the IO dispatcher, then either records them and
 * opens Home on Profile or shows the error text.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.saveInterests(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    selected: Set<String>,
    token: MutableState<String?>,
    selectedInterests: MutableState<Set<String>>,
    destination: MutableState<MainDestination>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    // Clearing first keeps a stale error from an earlier attempt from showing beside the new
    // result.
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            api.updateInterests(token.value!!, selected)
        }
    }.onSuccess {
        selectedInterests.value = selected
        destination.value = MainDestination.Profile
        screen.value = AppScreen.Home
    }.onFailure {
        message.value = it.userMessage(context)
    }
    // Reset after both branches, so the busy flag clears whether the update succeeded or failed.
    busy.value = false
}
