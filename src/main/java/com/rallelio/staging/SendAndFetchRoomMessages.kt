/*
 * Posts a message to the active room, then fetches that room's messages again, so the caller gets
 * the list as it stands after the post.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun sendAndFetchRoomMessages(
    api: RallelioApi,
    body: String,
    token: MutableState<String?>,
    activeRoom: MutableState<SocialRoom?>,
): List<RoomMessage> {
    api.sendRoomMessage(token.value!!, activeRoom.value!!.id, body)
    return api.roomMessages(token.value!!, activeRoom.value!!.id)
}
