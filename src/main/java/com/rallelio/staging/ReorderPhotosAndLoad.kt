/*
 * Moves one photo `direction` places in the list sorted by sortOrder, then sends the new order and
 * puts the server's reply into `photos`. A failure sets `message` instead.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reorderPhotosAndLoad(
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
    // Move the photo by `direction` places within the list ordered by sortOrder
    val ordered = photos.value.sortedBy { it.sortOrder }.toMutableList()
    val index = ordered.indexOfFirst { it.id == id }
    val target = index + direction
    // An unknown id (index -1) or a move past either end sends nothing. For example, with 3
    // photos, index 2 and direction 1 give target 3, which is out of range.
    if (index >= 0 && target in ordered.indices) {
        // Removing first and inserting at target swaps neighbours: index 0 with direction 1 puts
        // the photo at position 1.
        ordered.add(target, ordered.removeAt(index))
        runCatching { withContext(Dispatchers.IO) { reorderPhotosRequest(api, ordered, token) } }
            .onSuccess { photos.value = it }
            .onFailure { message.value = userMessage(it, context) }
    }
    busy.value = false
}
