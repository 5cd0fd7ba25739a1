package com.rallelio.staging

import androidx.compose.runtime.MutableState

/** Loads the room directory. */
internal suspend fun loadRooms(
    api: RallelioApi,
    token: MutableState<String?>,
): List<SocialRoom> = api.rooms(token.value!!)
