package com.rallelio.staging

import androidx.compose.runtime.MutableState

/** Loads the signed-in user's conversation list. */
internal suspend fun loadConversations(
    api: RallelioApi,
    token: MutableState<String?>,
): List<ConversationPreview> = api.conversations(token.value!!)
