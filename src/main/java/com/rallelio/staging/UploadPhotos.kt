/*
 * Uploads one JPEG with the current photo-visibility preference, then refetches the photo list on
 * the IO dispatcher. On success the list is published and its images are loaded into the bitmap
 * map; failures become a user message.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadPhotos(
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  api: RallelioApi,
  jpeg: ByteArray,
  token: MutableState<String?>,
  myPreferences: MutableState<PreferenceDraft>,
  photos: MutableState<List<UserPhoto>>,
  photoBitmaps: SnapshotStateMap<String, Bitmap>,
  context: Context,
) {
  busy.value = true
  message.value = ""
  runCatching {
    withContext(Dispatchers.IO) {
      api.uploadPhoto(token.value!!, jpeg, myPreferences.value.photoVisibility)
      api.photos(token.value!!)
    }
  }.onSuccess {
    photos.value = it
    loadPhotoBodies(photoBitmaps, api, token.value!!, it)
  }.onFailure { message.value = it.userMessage(context) }
  // Cleared whether the upload succeeded or failed.
  busy.value = false
}
