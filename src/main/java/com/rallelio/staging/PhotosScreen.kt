/*
 * Shows the user's photos ordered by sortOrder, each with its moderation state, visibility,
 * primary flag and reorder and delete controls, and, during onboarding, the button that finishes
 * it. A picked image goes to pickImage along with the shared cropSource holder. While that holder
 * has a bitmap, the screen shows CropScreen instead of the gallery. CropScreen keeps a zoom and a
 * center in bitmap pixels, and cropSquare turns them into the square that is both drawn and
 * uploaded as JPEG. Every action runs through s.launch and reports through the shared busy and
 * message holders.
 */
package com.rallelio.staging

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Onboarding's last step, and the Profile tab's gallery when [edit]. */
@Composable
internal fun PhotosScreen(s: RallelioState, edit: Boolean) {
    // GetContent gives a null uri when the user backs out of the picker, and then nothing is
    // launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { s.launch { pickImage(s.context, s.busy, it, s.cropSource, s.message) } }
    }
    // The launcher is registered above this return, so it stays in composition whether the gallery
    // or the crop view is showing.
    s.cropSource.value?.let { return CropScreen(s, it) }
    // sortedBy is stable, so photos with equal sortOrder keep the order of the list they came in.
    val photos = s.photos.value.sortedBy { it.sortOrder }
    // Only onboarding shows a step line; with ONBOARDING_STEPS at 6, this is the last step.
    ScreenColumn(s, stringResource(R.string.photos_title), step = if (edit) null else 6) {
        Text(stringResource(R.string.photos_intro))
        // The old message is cleared before the picker opens, so an earlier error does not linger
        // over the new pick; the button is disabled while busy.
        Button({ s.message.value = ""; picker.launch("image/*") }, enabled = !s.busy.value) { Text(stringResource(R.string.choose_photo)) }
        for (photo in photos) PhotoCard(s, photo)
        if (edit) {
            // The destination is set to Profile before the screen switches to Home, so Home opens
            // on the Profile tab.
            BackButton { s.destination.value = MainDestination.Profile; s.screen.value = AppScreen.Home }
        } else {
            if (photos.isNotEmpty()) {
                Text(stringResource(R.string.ready_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.ready_body))
            }
            // Both labels run the same call: with no photos it reads as skip, otherwise as finish.
            Button(
                onClick = {
                    s.launch {
                        // The network call runs on IO, and runCatching turns any failure into the
                        // message; the root refresh runs only after onboarding is completed.
                        runCatching { withContext(Dispatchers.IO) { completeOnboarding(s.api, s.token) } }
                            .onSuccess {
                                rallelioRootRefresh(s.busy, s.message, s.api, s.token, s.agents, s.conversations, s.wallPosts, s.rooms, s.agentBitmaps, s.screen, s.context)
                            }
                            .onFailure { s.message.value = it.userMessage(s.context) }
                    }
                },
                enabled = !s.busy.value,
            ) { Text(stringResource(if (photos.isEmpty()) R.string.skip_for_now else R.string.finish)) }
        }
    }
}

@Composable
private fun PhotoCard(s: RallelioState, photo: UserPhoto) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(8.dp)) {
        // Bitmaps are looked up by contentPath, and Picture draws nothing until that entry is in
        // photoBitmaps.
        Picture(s.photoBitmaps[photo.contentPath], stringResource(R.string.gallery_photo), 160.dp)
        if (photo.isPrimary) Text(stringResource(R.string.primary_photo), style = MaterialTheme.typography.titleSmall)
        // Any status string other than the three listed is shown as pending.
        val state = when (photo.moderationStatus) {
            "approved" -> R.string.moderation_approved
            "rejected" -> R.string.moderation_rejected
            "removed" -> R.string.moderation_removed
            else -> R.string.moderation_pending
        }
        Text(stringResource(R.string.moderation_state, stringResource(state)))
        Text(stringResource(R.string.photos_privacy))
        // The callback receives the chosen option string, public, contacts or private, and sends
        // it to updatePhotoValue for this photo.
        VisibilityChoice(photo.visibility) { value ->
            s.launch { updatePhotoValue(s.busy, s.api, photo.id, value, s.token, s.photos, s.context, s.message) }
        }
        Row {
            // The current primary photo gets no make-primary button.
            if (!photo.isPrimary) {
                TextButton({ s.launch { setPrimaryPhoto(s.busy, s.api, photo.id, s.token, s.photos, s.context, s.message) } }) {
                    Text(stringResource(R.string.make_primary))
                }
            }
            // The step -1 moves the photo up and 1 moves it down; both buttons show on every card,
            // including the first and the last.
            TextButton({ s.launch { reorderPhotosAndLoad(-1, s.busy, s.photos, photo.id, s.api, s.token, s.context, s.message) } }) {
                Text(stringResource(R.string.move_up))
            }
            TextButton({ s.launch { reorderPhotosAndLoad(1, s.busy, s.photos, photo.id, s.api, s.token, s.context, s.message) } }) {
                Text(stringResource(R.string.move_down))
            }
            // photoBitmaps is passed along with photos, so the delete helper has both the list and
            // the loaded bodies.
            TextButton({ s.launch { deletePhotoAndLoadBodies(s.busy, s.api, photo.id, s.token, s.photos, s.photoBitmaps, s.context, s.message) } }) {
                Text(stringResource(R.string.delete))
            }
        }
    }
}

/** The picked bitmap in a square frame: pinch and drag choose the square that use_photo uploads. */
@Composable
private fun CropScreen(s: RallelioState, bitmap: Bitmap) {
    // At zoom 1 the square spans the whole shorter side; keying on the bitmap resets zoom for each
    // new pick.
    val zoom = remember(bitmap) { mutableFloatStateOf(1f) }
    // The center is in bitmap pixels and starts at the middle of the image.
    val center = remember(bitmap) { mutableStateOf(Offset(bitmap.width / 2f, bitmap.height / 2f)) }
    // The conversion is cached per bitmap, so drawing does not redo it on every frame.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    ScreenColumn(s, stringResource(R.string.crop_title)) {
        Text(stringResource(R.string.crop_help))
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1f).clipToBounds().pointerInput(bitmap) {
                // The scale is canvas pixels per bitmap pixel at zoom 1. For example, a 1080 px
                // wide canvas over a 3000×4000 bitmap gives 1080 / 3000 = 0.36. Keying
                // pointerInput on the bitmap restarts the gesture handling for a new pick.
                cropGesture(bitmap, size.width / min(bitmap.width, bitmap.height).toFloat(), zoom, center)
            },
            stringResource(R.string.crop_title),
        ) {
            // The source square is scaled to fill the whole square canvas, so the preview shows
            // exactly the region that will be cut.
            val (left, top, side) = cropSquare(bitmap, zoom.floatValue, center.value)
            drawImage(image, IntOffset(left, top), IntSize(side, side), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        }
        Row {
            Button({
                // The square is recomputed from the same zoom and center that the canvas uses, so
                // the upload matches the preview.
                val (left, top, side) = cropSquare(bitmap, zoom.floatValue, center.value)
                val jpeg = ByteArrayOutputStream().also {
                    // createBitmap copies just the chosen square, which is then compressed to JPEG
                    // at quality 90.
                    Bitmap.createBitmap(bitmap, left, top, side, side).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }.toByteArray()
                // Clearing cropSource returns to the gallery at once, before the upload has
                // finished.
                s.cropSource.value = null
                s.launch { uploadPhoto(s.busy, s.message, s.api, jpeg, s.token, s.myPreferences, s.photos, s.photoBitmaps, s.context) }
            }) { Text(stringResource(R.string.use_photo)) }
            // Cancel only clears cropSource, so nothing is uploaded and the picked bitmap is
            // dropped.
            OutlinedButton({ s.cropSource.value = null }) { Text(stringResource(R.string.cancel)) }
        }
    }
}

/** Left, top and side, in bitmap pixels, of the square shown at this zoom around this center. */
private fun cropSquare(bitmap: Bitmap, zoom: Float, center: Offset): Triple<Int, Int, Int> {
    // The side is the shorter dimension divided by zoom, and at least 1. For example, with a
    // 3000×4000 bitmap at zoom 2, side = 1500. With zoom at 1 or above, the side fits both
    // dimensions, so the coerceIn ranges below are valid.
    val side = (min(bitmap.width, bitmap.height) / zoom).toInt().coerceAtLeast(1)
    // The square is clamped to lie inside the bitmap. For example, a center of (1500, 2000) with
    // side 1500 gives left 750 and top 1250, and a center x of 100 gives left 0 rather than -650.
    val left = (center.x - side / 2f).toInt().coerceIn(0, bitmap.width - side)
    val top = (center.y - side / 2f).toInt().coerceIn(0, bitmap.height - side)
    return Triple(left, top, side)
}
