/*
 * Marks a photo as primary, then refetches the photo list, both on the IO dispatcher, and returns
 * that list.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun updatePhotoAndReload(
  api: RallelioApi,
  id: String,
  token: MutableState<String?>,
): List<UserPhoto> =
  withContext(Dispatchers.IO) {
    api.updatePhoto(token.value!!, id, primary = true)
    api.photos(token.value!!)
  }
