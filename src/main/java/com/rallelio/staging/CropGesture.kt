package com.rallelio.staging

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.min

/**
 * Region-crop gesture: pinch to zoom (1x-4x), drag to pan.
 *
 * [baseScale] is how the bitmap is already fitted into the frame at 1x,
 * so zoom/pan are expressed on top of that baseline rather than replace it:
 * - [zoomRef]=1 <-> the whole bitmap fits the frame (largest centered square)
 * - [zoomRef]>1 <-> a smaller square, whose center [centerRef] is moved by the
 *   pan and kept inside the actual image bounds
 */
internal suspend fun PointerInputScope.cropGesture(
    bitmap: Bitmap,
    baseScale: Float,
    zoomRef: MutableFloatState,
    centerRef: MutableState<Offset>
) {
    // zoomChange is a per-event factor, so zoom accumulates by multiplication before the 1..4
    // clamp.
    detectTransformGestures { _, pan, zoomChange, _ ->
        val newZoom = (zoomRef.floatValue * zoomChange).coerceIn(1f, 4f)
        // How much of the bitmap, in bitmap pixels, is visible in the frame at
        // this zoom (square frame: smaller bitmap axis at zoom 1).
        val visibleInBitmap = min(bitmap.width, bitmap.height) / newZoom
        // Screen pixels per bitmap pixel at this zoom.
        val effectiveScale = baseScale * newZoom
        val currentCenter = centerRef.value
        // Dividing a screen-pixel delta by effective scale converts it back
        // into bitmap pixels — panning should move the image by the same
        // number of screen pixels the finger moved, regardless of zoom level.
        val newX = (currentCenter.x - pan.x / effectiveScale)
            .coerceIn(visibleInBitmap / 2f, bitmap.width - visibleInBitmap / 2f)
        val newY = (currentCenter.y - pan.y / effectiveScale)
            .coerceIn(visibleInBitmap / 2f, bitmap.height - visibleInBitmap / 2f)
        // E.g. a 1000x600 bitmap at zoom 2 shows 300 bitmap pixels, so x stays in 150..850 and y
        // in 150..450.
        centerRef.value = Offset(newX, newY)
        // The center was clamped against newZoom, so both are written together from the same
        // event.
        zoomRef.floatValue = newZoom
    }
}
