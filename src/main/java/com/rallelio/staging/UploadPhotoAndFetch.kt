/*
 * Uploads a JPEG with the draft's photo visibility, then returns the refetched photo list;
 * failures reach the caller.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun uploadPhotoAndFetch(
    api: RallelioApi,
    jpeg: ByteArray,
    token: MutableState<String?>,
    myPreferences: MutableState<PreferenceDraft>,
): List<UserPhoto> {
    api.uploadPhoto(token.value!!, jpeg, myPreferences.value.photoVisibility)
    return api.photos(token.value!!)
}
