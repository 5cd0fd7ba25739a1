/*
 * Deletes one photo by id, then fetches the updated photo list with the same token.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun deletePhotoAndReload(
    api: RallelioApi,
    id: String,
    token: MutableState<String?>
): List<UserPhoto> {
    api.deletePhoto(token.value!!, id)
    return api.photos(token.value!!)
}
