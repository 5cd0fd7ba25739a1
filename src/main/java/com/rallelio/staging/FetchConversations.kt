/*
 * Fetches conversation previews from an access string or from a token state, which must be
 * non-null.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun fetchConversations(api: RallelioApi, access: String): List<ConversationPreview> = api.conversations(access)

internal suspend fun fetchConversations(api: RallelioApi, token: MutableState<String?>) =
    api.conversations(token.value!!)
