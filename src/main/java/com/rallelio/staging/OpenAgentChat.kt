package com.rallelio.staging

import androidx.compose.runtime.MutableState

/**
 * Opens a chat with [agent] using the current session token, then loads the
 * chat's message history. Returns the chat id together with its messages.
 */
internal suspend fun openAgentChat(
    api: RallelioApi,
    agent: AgentPreview,
    tokenRef: MutableState<String?>
): Pair<String, List<ChatMessage>> {
    // Throws if no session token is stored when the chat is opened.
    val token = tokenRef.value!!
    val chatId = api.openChat(token, agent.id)
    // Read again after openChat suspends, so messages uses the token current at that point.
    val thread = api.messages(tokenRef.value!!, chatId)
    return Pair(chatId, thread)
}
