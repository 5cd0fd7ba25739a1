/*
 * Uploads JPEG bytes through uploadPhotoAndFetch on the IO dispatcher and stores the returned
 * photo list. It then loads image bodies for that list into photoBitmaps, while busy stays set for
 * the whole sequence.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadPhoto(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    jpeg: ByteArray,
    token: MutableState<String?>,
    myPreferences: MutableState<PreferenceDraft>,
    photos: MutableState<List<UserPhoto>>,
    photoBitmaps: SnapshotStateMap<String, Bitmap>,
    context: Context,
) {
    busy.value = true
    // Clearing first means an error left over from an earlier action is not still shown after this
    // upload succeeds.
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            uploadPhotoAndFetch(api, jpeg, token, myPreferences)
        }
    }.onSuccess {
        photos.value = it
        // Uses the list just stored, so bodies are requested for exactly the photos now in photos.
        loadPhotoBodies(photoBitmaps, api, token.value!!, it)
    }.onFailure {
        message.value = userMessage(it, context)
    }
    busy.value = false
}
