/*
 * Fetches the chat job for a queued message's job id; token and conversation state must both be
 * non-null.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun sendChatJob(api: RallelioApi, queued: QueuedMessage, token: MutableState<String?>, conversationId: MutableState<String?>): ChatJob =
    api.chatJob(token.value!!, conversationId.value!!, queued.jobId)
