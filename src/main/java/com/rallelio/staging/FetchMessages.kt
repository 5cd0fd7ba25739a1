/*
 * Fetches a conversation's messages with the current token; `!!` throws if either state holds
 * null.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun fetchMessages(
    api: RallelioApi,
    token: MutableState<String?>,
    conversationId: MutableState<String?>,
) = api.messages(token.value!!, conversationId.value!!)
