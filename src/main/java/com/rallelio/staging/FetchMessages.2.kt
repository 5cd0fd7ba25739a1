package com.rallelio.staging

import androidx.compose.runtime.MutableState

/**
 * Values are read once per call, so later state changes need another fetch.
 */
internal suspend fun fetchMessages(api: RallelioApi, token: MutableState<String?>, conversationId: MutableState<String?>): List<ChatMessage> =
    api.messages(token.value!!, conversationId.value!!)
