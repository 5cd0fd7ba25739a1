/*
 * Deletes a photo on the IO dispatcher, then replaces the local list with the server's reply and
 * reloads the bitmaps for it.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun removePhoto(
    busy: MutableState<Boolean>,
    api: RallelioApi,
    id: String,
    token: MutableState<String?>,
    photos: MutableState<List<UserPhoto>>,
    photoBitmaps: SnapshotStateMap<String, Bitmap>,
    context: Context,
    message: MutableState<String>
) {
    busy.value = true
    val deleted = runCatching {
        withContext(Dispatchers.IO) {
            deletePhotoAndReload(api, id, token)
        }
    }
    // A failed delete or reload leaves photos and bitmaps untouched.
    if (deleted.isSuccess) {
        val loadedPhotos = deleted.getOrThrow()
        photos.value = loadedPhotos
        // Bitmaps load from the freshly returned list after photos is published.
        loadPhotoBodies(photoBitmaps, api, token.value!!, loadedPhotos)
    }
    deleted.onFailure { message.value = userMessage(it, context) }
    busy.value = false
}
