/*
 * Fetches a room's messages with the current token, and a null token throws.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

suspend fun loadRoomMessages(
  api: RallelioApi,
  room: SocialRoom,
  token: MutableState<String?>,
): List<RoomMessage> =
  api.roomMessages(token.value!!, room.id)
