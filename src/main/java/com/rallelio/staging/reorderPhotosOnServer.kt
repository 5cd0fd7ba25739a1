/*
 * Sends photo ids in the given order to the server and returns the resulting list.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun reorderPhotosOnServer(
    api: RallelioApi,
    ordered: List<UserPhoto>,
    token: MutableState<String?>
): List<UserPhoto> = api.reorderPhotos(token.value!!, ordered.map { it.id })
