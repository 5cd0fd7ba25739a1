/*
 * Updates one photo, then fetches the whole photo list in a second call. Both calls need a
 * non-null token.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun updatePhotoRequest(
    api: RallelioApi,
    id: String,
    value: String,
    token: MutableState<String?>
): List<UserPhoto> {
    api.updatePhoto(token.value!!, id, value)
    return api.photos(token.value!!)
}
