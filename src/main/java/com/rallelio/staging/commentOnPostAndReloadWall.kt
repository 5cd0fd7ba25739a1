/*
 * Runs the comment-and-reload call on the IO dispatcher. Back on the caller's dispatcher, it
 * stores the new wall on success or, on any exception, puts a user-facing message into state.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun commentOnPostAndReloadWall(
  api: RallelioApi,
  post: WallPost,
  body: String,
  token: MutableState<String?>,
  wallPosts: MutableState<List<WallPost>>,
  context: Context,
  message: MutableState<String>,
) = runCatching {
  withContext(Dispatchers.IO) { commentOnPostAndLoadWall(api, post, body, token) }
}.onSuccess {
  wallPosts.value = it
}.onFailure {
  message.value = it.userMessage(context)
}
