package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the photo and refreshes the strip, then loads every photo body. A failure of the
// delete or refresh is shown as a message.
internal suspend fun deletePhotoAndLoadBodies(
    busy: MutableState<Boolean>,
    api: RallelioApi,
    id: String,
    token: MutableState<String?>,
    photos: MutableState<List<UserPhoto>>,
    photoBitmaps: SnapshotStateMap<String, Bitmap>,
    context: Context,
    message: MutableState<String>,
) {
    // Set before the request and cleared after success or a caught failure.
    busy.value = true
    // Only delete and refresh run on IO, and a null token fails inside here too. The state writes
    // run back on the calling context.
    runCatching { withContext(Dispatchers.IO) { deletePhotoAndRefresh(api, id, token) } }
        .onSuccess { fresh -> photos.value = fresh; loadPhotoBodies(photoBitmaps, api, token.value!!, fresh) }
        .onFailure { message.value = userMessage(it, context) }
    busy.value = false
}
