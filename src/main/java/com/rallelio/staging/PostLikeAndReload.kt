/*
 * Likes a post, passing its current liked flag, then refetches the whole wall.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

class PostLikeAndReload(
    private val api: RallelioApi,
    private val post: WallPost,
    private val token: MutableState<String?>,
) {
    suspend fun run(): List<WallPost> {
        // Errors, including a null token, reach the caller uncaught.
        api.likePost(token.value!!, post.id, post.likedByMe)
        return api.wall(token.value!!)
    }
}
