/*
 * Saves a preference draft through the API on the IO dispatcher, raising the busy flag and
 * clearing the message first. On success the draft becomes the local preferences and the app
 * navigates; on failure a user-facing message is set instead.
 */
package com.rallelio.staging

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePreferences(
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  api: RallelioApi,
  draft: PreferenceDraft,
  token: MutableState<String?>,
  countryCode: MutableState<String>,
  locale: MutableState<String>,
  myPreferences: MutableState<PreferenceDraft>,
  screen: MutableState<AppScreen>,
  context: Context,
) {
  busy.value = true
  message.value = ""
  runCatching {
    withContext(Dispatchers.IO) {
      // A null token throws here inside runCatching, so it ends in the failure message rather than
      // escaping.
      api.updatePreferences(token.value!!, countryCode.value, locale.value, TimeZone.getDefault().id, draft)
    }
  }.onSuccess {
    // Local preferences change only after the server accepts the draft.
    myPreferences.value = draft
    screen.value = AppScreen.Photos
  }.onFailure { message.value = it.userMessage(context) }
  // Cleared after either outcome.
  busy.value = false
}

/**
 * Same flow, but success lands on Home with the Profile destination selected rather than on
 * Photos.
 */
internal suspend fun CoroutineScope.savePreferences(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    draft: PreferenceDraft,
    token: MutableState<String?>,
    countryCode: MutableState<String>,
    locale: MutableState<String>,
    myPreferences: MutableState<PreferenceDraft>,
    destination: MutableState<MainDestination>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            api.updatePreferences(
                token.value!!,
                countryCode.value,
                locale.value,
                TimeZone.getDefault().id,
                draft,
            )
        }
    }.onSuccess {
        myPreferences.value = draft
        destination.value = MainDestination.Profile
        screen.value = AppScreen.Home
    }.onFailure {
        message.value = it.userMessage(context)
    }
    busy.value = false
}
