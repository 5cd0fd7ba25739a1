/*
 * Saves a profile draft on the IO dispatcher. On success it keeps the draft as the current
 * profile, copies its country code and opens the Interests screen.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfile(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    draft: ProfileDraft,
    token: MutableState<String?>,
    myProfile: MutableState<ProfileDraft?>,
    countryCode: MutableState<String>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            // A null token throws here and ends in the failure branch.
            api.updateProfile(token.value!!, draft)
        }
    }.onSuccess {
        myProfile.value = draft
        countryCode.value = draft.countryCode
        screen.value = AppScreen.Interests
    }.onFailure {
        message.value = it.userMessage(context)
    }
    // busy is reset after either outcome, because runCatching catches every failure above.
    busy.value = false
}
