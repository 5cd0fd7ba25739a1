/*
 * Sends one chat message and waits for its reply. The user's text is shown at once under a local
 * id, then sent, and the list is refreshed from the server. The job is polled until it reaches a
 * final status and the list is refreshed again. The pending-reply counter is raised at the start
 * and lowered on both the success and failure paths, never below zero.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun sendChatMessage(
    body: String,
    pendingChatReplies: MutableIntState,
    message: MutableState<String>,
    chatMessages: MutableState<List<ChatMessage>>,
    context: Context,
    api: RallelioApi,
    token: MutableState<String?>,
    conversationId: MutableState<String?>,
) {
    // Raised before any network call; both result branches below lower it by one.
    pendingChatReplies.intValue += 1
    message.value = ""
    // Ids come from the clock, so two sends in the same millisecond share an id.
    val localId = "local-${System.currentTimeMillis()}"
    chatMessages.value = chatMessages.value + ChatMessage(localId, "user", body)

    val result = runCatching {
        val queued = withContext(Dispatchers.IO) { sendMessage(api, body, token, conversationId) }
        // Replaces the whole list, including the local entry added above, with the server's copy.
        chatMessages.value = withContext(Dispatchers.IO) { fetchMessages(api, token, conversationId) }
        var job = ChatJob("queued", null)
        // Poll the job once a second, at most 60 times, until it finishes.
        for (attempt in 0 until 60) {
            delay(1_000)
            job = withContext(Dispatchers.IO) { sendChatJob(api, queued, token, conversationId) }
            // Stops early on a final status; after 60 tries the job keeps its last non-final
            // status, which fails the check below.
            if (job.status == "completed" || job.status == "failed") {
                break
            }
        }
        // Refreshes even for a failed job, so the list matches the server before the error is
        // thrown.
        chatMessages.value = withContext(Dispatchers.IO) { fetchMessages(api, token, conversationId) }
        if (job.status != "completed") {
            throw ApiException(503, context.getString(R.string.ai_unavailable))
        }
    }

    result.onSuccess {
        pendingChatReplies.intValue = maxOf(0, pendingChatReplies.intValue - 1)
    }.onFailure { error ->
        runCatching { withContext(Dispatchers.IO) { loadMessages(api, token, conversationId) } }
            .getOrNull()?.let { recovered -> chatMessages.value = recovered }
        // The error text goes into the message state that was cleared at the start.
        message.value = userMessage(error, context)
        pendingChatReplies.intValue = maxOf(0, pendingChatReplies.intValue - 1)
    }
}
