/*
 * Applies `value` to photo `id` on the IO dispatcher. The list from updatePhotoRequest replaces
 * `photos`, a failure sets `message`, and `busy` stays true during the call.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePhotoAndLoad(
    busy: MutableState<Boolean>,
    api: RallelioApi,
    id: String,
    value: String,
    token: MutableState<String?>,
    photos: MutableState<List<UserPhoto>>,
    context: Context,
    message: MutableState<String>
) {
    busy.value = true
    runCatching { withContext(Dispatchers.IO) { updatePhotoRequest(api, id, value, token) } }
        .onSuccess { photos.value = it }
        .onFailure { message.value = userMessage(it, context) }
    busy.value = false
}
