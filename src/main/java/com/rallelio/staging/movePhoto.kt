/*
 * Moves one photo by a step in display order and saves the new order on the server, keeping busy
 * set while it runs.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun movePhoto(
    direction: Int,
    busy: MutableState<Boolean>,
    photos: MutableState<List<UserPhoto>>,
    id: String,
    api: RallelioApi,
    token: MutableState<String?>,
    context: Context,
    message: MutableState<String>
) {
    busy.value = true
    // Sorting by sortOrder first makes list positions match display order, whatever order
    // photos.value holds.
    val ordered = photos.value.sortedBy { it.sortOrder }.toMutableList()
    val index = ordered.indexOfFirst { it.id == id }
    // For example, index 0 with direction -1 gives -1, which is outside the indices, so nothing is
    // sent and only busy toggles.
    val targetIndex = index + direction
    if (index >= 0 && targetIndex in ordered.indices) {
        // With direction ±1 this swaps neighbours: moving b in [a,b,c] by +1 gives [a,c,b].
        ordered.add(targetIndex, ordered.removeAt(index))
        runCatching {
            // On success the server's returned list replaces the local one; on failure the local
            // list stays as it was and a message is shown.
            withContext(Dispatchers.IO) { reorderPhotosOnServer(api, ordered, token) }
        }.onSuccess { photos.value = it }
            .onFailure { message.value = userMessage(it, context) }
    }
    busy.value = false
}
