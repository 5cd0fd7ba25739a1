/*
 * Refreshes the shared conversation list: invoking the task calls fetchConversations on the IO
 * dispatcher and stores the result only if the call returns.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LoadConversationsTask(
    private val api: RallelioApi,
    private val token: MutableState<String?>,
    private val conversations: MutableState<List<ConversationPreview>>,
) {
    suspend operator fun invoke() {
        // Failures are ignored; the list keeps its previous value.
        runCatching {
            // The value is assigned back on the caller's context after withContext returns, so a
            // throw skips the assignment.
            conversations.value = withContext(Dispatchers.IO) { fetchConversations(api, token) }
        }
    }
}
