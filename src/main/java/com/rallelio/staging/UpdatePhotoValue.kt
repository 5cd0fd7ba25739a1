/*
 * Sets photo id's visibility to value on the server, then replaces photos with a fresh server
 * list; busy brackets the whole call and errors go to message.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updatePhotoValue(
    busy: MutableState<Boolean>,
    api: RallelioApi,
    id: String,
    value: String,
    token: MutableState<String?>,
    photos: MutableState<List<UserPhoto>>,
    context: Context,
    message: MutableState<String>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            api.updatePhoto(token.value!!, id, visibility = value)
            // Refetching after the update keeps no locally patched copy here; if updatePhoto
            // throws, this fetch is skipped and photos stays unchanged.
            api.photos(token.value!!)
        }
    }.onSuccess {
        photos.value = it
    }.onFailure {
        message.value = userMessage(it, context)
    }
    busy.value = false
}
