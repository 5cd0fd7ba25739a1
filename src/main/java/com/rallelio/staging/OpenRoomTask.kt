/*
 * Opens a chat room: invoking the task loads the room's messages on the IO dispatcher. On success
 * it records the room as active, stores the messages and switches to the room screen. On any
 * failure, including a null token from `!!`, the room state and screen stay unchanged and the
 * shared message gets user-facing text built from the error.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpenRoomTask(
    private val api: RallelioApi,
    private val room: SocialRoom,
    private val token: MutableState<String?>,
    private val activeRoom: MutableState<SocialRoom?>,
    private val roomMessages: MutableState<List<RoomMessage>>,
    private val screen: MutableState<AppScreen>,
    private val context: Context,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                api.roomMessages(token.value!!, room.id)
            }
        }.onSuccess { messages ->
            activeRoom.value = room
            roomMessages.value = messages
            screen.value = AppScreen.Room
        }.onFailure { error -> message.value = error.userMessage(context) }
    }
}
