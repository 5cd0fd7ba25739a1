/*
 * Deletes a photo on the IO dispatcher. The list returned by deletePhotoAndReload replaces
 * `photos`, and any thrown error becomes a user message in `message` instead.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePhotoAndLoad(
    busy: MutableState<Boolean>,
    api: RallelioApi,
    id: String,
    token: MutableState<String?>,
    photos: MutableState<List<UserPhoto>>,
    context: Context,
    message: MutableState<String>
) {
    busy.value = true
    runCatching { withContext(Dispatchers.IO) { deletePhotoAndReload(api, id, token) } }
        .onSuccess { photos.value = it }
        .onFailure { message.value = userMessage(it, context) }
    // Reached after success or failure, because runCatching keeps errors from escaping.
    busy.value = false
}
