package com.rallelio.staging

/** Renews the session then loads the active conversation's messages. */
internal suspend fun renewAndLoadMessages(
    api: RallelioApi,
    activeConversation: String,
): Pair<SessionResult, List<ChatMessage>> {
    // Messages use the renewed token; the session is returned alongside them.
    val session = api.renewStoredSession()
    return session to api.messages(session.accessToken, activeConversation)
}
