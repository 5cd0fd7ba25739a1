/*
 * Posts a message body and returns its queued entry; a null token or conversation id throws.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun sendMessage(api: RallelioApi, body: String, token: MutableState<String?>, conversationId: MutableState<String?>): QueuedMessage =
    api.sendMessage(token.value!!, conversationId.value!!, body)
