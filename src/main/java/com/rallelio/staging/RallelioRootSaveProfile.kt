/*
 * Saves an edited profile on the IO dispatcher while busy is raised. On success it stores the
 * draft as the user's own profile and opens the profile tab of the home screen; on failure it
 * shows a readable error.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rallelioRootSaveProfile(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    draft: ProfileDraft,
    token: MutableState<String?>,
    myProfile: MutableState<ProfileDraft?>,
    destination: MutableState<MainDestination>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            api.updateProfile(token.value!!, draft)
        }
    }.onSuccess {
        myProfile.value = draft
        destination.value = MainDestination.Profile
        screen.value = AppScreen.Home
    }.onFailure { message.value = it.userMessage(context) }
    // Always reached, because runCatching turns any exception, including a null token, into the
    // failure branch.
    busy.value = false
}
