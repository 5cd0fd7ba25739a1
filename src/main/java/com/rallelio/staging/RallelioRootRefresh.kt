package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renews the session, reloads agents, conversations, wall posts and rooms, then opens the home screen. */
internal suspend fun rallelioRootRefresh(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    token: MutableState<String?>,
    agents: MutableState<List<AgentPreview>>,
    conversations: MutableState<List<ConversationPreview>>,
    wallPosts: MutableState<List<WallPost>>,
    rooms: MutableState<List<SocialRoom>>,
    agentBitmaps: SnapshotStateMap<String, Bitmap>,
    screen: MutableState<AppScreen>,
    context: Context,
) {
    busy.value = true
    message.value = ""
    // On renewal failure, busy is cleared and nothing loads; the screen stays unchanged and only
    // the error message is set.
    runCatching { withContext(Dispatchers.IO) { token.value = api.renewStoredSession().accessToken } }
        .getOrElse { ex ->
            message.value = ex.userMessage(context)
            busy.value = false
            return
        }
    // Read once so all four loads and the body fetch use the same renewed token.
    val accessToken = token.value!!
    runCatching {
        agents.value = withContext(Dispatchers.IO) { api.agents(accessToken) }
        conversations.value = withContext(Dispatchers.IO) { api.conversations(accessToken) }
        wallPosts.value = withContext(Dispatchers.IO) { api.wall(accessToken) }
        rooms.value = withContext(Dispatchers.IO) { api.rooms(accessToken) }
        loadAgentBodies(agentBitmaps, api, accessToken, agents.value)
        // Home opens only after every list and the agent bodies have loaded; a failed load sets
        // the error message instead.
        screen.value = AppScreen.Home
    }.onFailure { message.value = it.userMessage(context) }
    busy.value = false
}
