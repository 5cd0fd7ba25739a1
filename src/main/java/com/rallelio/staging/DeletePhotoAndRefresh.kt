package com.rallelio.staging

import androidx.compose.runtime.MutableState

// Drops a photo, then fetches the fresh strip and returns it. A failure here propagates to
// runCatching in deletePhotoAndLoadBodies.
internal suspend fun deletePhotoAndRefresh(api: RallelioApi, id: String, token: MutableState<String?>): List<UserPhoto> {
    // A null token throws before any request; the refresh runs only if the delete returns.
    api.deletePhoto(token.value!!, id)
    return api.photos(token.value!!)
}
