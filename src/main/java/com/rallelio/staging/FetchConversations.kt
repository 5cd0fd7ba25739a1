package com.rallelio.staging

/**
 * Passes the token straight through; any failure of the call reaches the caller.
 */
internal suspend fun fetchConversations(api: RallelioApi, access: String): List<ConversationPreview> = api.conversations(access)
