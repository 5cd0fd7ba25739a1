/*
 * Runs PostLikeAndReload on the IO dispatcher and stores the list it returns as the wall.
 * runCatching turns any exception into a user message instead.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reactToPostAndReloadWall(
  api: RallelioApi,
  post: WallPost,
  token: MutableState<String?>,
  wallPosts: MutableState<List<WallPost>>,
  context: Context,
  message: MutableState<String>,
) = runCatching {
  withContext(Dispatchers.IO) { PostLikeAndReload(api, post, token).run() }
}.onSuccess {
  wallPosts.value = it
}.onFailure {
  message.value = it.userMessage(context)
}
