/*
 * Shares the post, then reloads the wall. A null token throws.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

suspend fun sharePostAndLoadWall(
  api: RallelioApi,
  post: WallPost,
  token: MutableState<String?>,
): List<WallPost> {
  api.sharePost(token.value!!, post.id)
  return api.wall(token.value!!)
}
