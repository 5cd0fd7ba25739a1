package com.rallelio.staging

import androidx.compose.runtime.MutableState

/** Loads the signed-in user's wall posts. */
internal suspend fun loadWallPosts(
    api: RallelioApi,
    token: MutableState<String?>,
): List<WallPost> = api.wall(token.value!!)
