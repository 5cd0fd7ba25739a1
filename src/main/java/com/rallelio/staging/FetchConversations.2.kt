package com.rallelio.staging

import androidx.compose.runtime.MutableState

/**
 * Throws NullPointerException if no token is set; callers must handle it.
 */
internal suspend fun fetchConversations(api: RallelioApi, token: MutableState<String?>) =
    api.conversations(token.value!!)
