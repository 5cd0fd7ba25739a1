/*
 * Posts a comment on the post, then fetches the wall so the caller gets the updated list.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

suspend fun commentOnPostAndLoadWall(
  api: RallelioApi,
  post: WallPost,
  body: String,
  token: MutableState<String?>,
): List<WallPost> {
  // A null token throws here.
  api.commentPost(token.value!!, post.id, body)
  return api.wall(token.value!!)
}
