/*
 * Reloads only the list behind the selected main destination, fetching on the IO dispatcher and
 * writing the result into that destination's shared state.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectedDestinationLoader(
    private val selected: MainDestination,
    private val api: RallelioApi,
    private val token: MutableState<String?>,
    private val conversations: MutableState<List<ConversationPreview>>,
    private val wallPosts: MutableState<List<WallPost>>,
    private val rooms: MutableState<List<SocialRoom>>,
    private val context: Context,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        // If a load fails, the previous list stays in place and the message state gets a readable
        // error.
        runCatching {
            // Destinations other than Chats, Wall and Rooms load nothing.
            when (selected) {
                MainDestination.Chats ->
                    conversations.value = withContext(Dispatchers.IO) { loadConversations(api, token) }
                MainDestination.Wall ->
                    wallPosts.value = withContext(Dispatchers.IO) { loadWallPosts(api, token) }
                MainDestination.Rooms ->
                    rooms.value = withContext(Dispatchers.IO) { loadRooms(api, token) }
                else -> Unit
            }
        }.onFailure { error -> message.value = error.userMessage(context) }
    }
}
