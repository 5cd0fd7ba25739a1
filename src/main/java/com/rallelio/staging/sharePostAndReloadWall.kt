/*
 * Shares on the IO dispatcher. On success it replaces the wall and sets a confirmation, and on any
 * exception it sets the error's user message.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sharePostAndReloadWall(
  api: RallelioApi,
  post: WallPost,
  token: MutableState<String?>,
  wallPosts: MutableState<List<WallPost>>,
  message: MutableState<String>,
  context: Context,
) = runCatching {
  withContext(Dispatchers.IO) { sharePostAndLoadWall(api, post, token) }
}.onSuccess {
  wallPosts.value = it
  // This is set only after both the share and the reload have succeeded.
  message.value = "Compartido solo con tus contactos de conversación"
}.onFailure {
  message.value = it.userMessage(context)
}
