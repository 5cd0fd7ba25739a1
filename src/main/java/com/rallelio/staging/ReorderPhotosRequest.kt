/*
 * Sends the ids of `ordered` in list order and returns the reply. The token must be non-null.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun reorderPhotosRequest(
    api: RallelioApi,
    ordered: List<UserPhoto>,
    token: MutableState<String?>
): List<UserPhoto> {
    return api.reorderPhotos(token.value!!, ordered.map { it.id })
}
