/*
 * Sends one room message: invoking the task runs the send-then-fetch helper on the IO dispatcher
 * and replaces the shared room message list with the result. Any failure, such as a null token or
 * no active room, leaves the list as it is and puts error text into the shared message.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendRoomMessageTask(
    private val api: RallelioApi,
    private val body: String,
    private val token: MutableState<String?>,
    private val activeRoom: MutableState<SocialRoom?>,
    private val roomMessages: MutableState<List<RoomMessage>>,
    private val context: Context,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // The send and the fetch share one block, so a failed send also skips the fetch.
                sendAndFetchRoomMessages(api, body, token, activeRoom)
            }
        }.onSuccess { messages ->
            roomMessages.value = messages
        }.onFailure { error -> message.value = error.userMessage(context) }
    }
}
