/*
 * Loads the current conversation's messages; a null token or conversation id throws
 * NullPointerException.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun loadMessages(api: RallelioApi, token: MutableState<String?>, conversationId: MutableState<String?>): List<ChatMessage> =
    api.messages(token.value!!, conversationId.value!!)
