/*
 * Decodes a picked image on the IO dispatcher into the crop source, holding the busy flag
 * meanwhile and showing an error when decoding returns null.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImage(
    context: Context, busyRef: MutableState<Boolean>, uri: Uri,
    cropSourceRef: MutableState<Bitmap?>, messageRef: MutableState<String>
) {
    busyRef.value = true
    val preview = withContext(Dispatchers.IO) { decodePreview(context, uri) }
    cropSourceRef.value = preview
    // A successful decode leaves any existing message untouched.
    if (cropSourceRef.value == null) messageRef.value = context.getString(R.string.photo_decode_error)
    busyRef.value = false
}
