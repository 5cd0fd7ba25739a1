/*
 * Drives the onboarding photo step and checks the photos the API stored for the account. Pictures
 * arrive through a faked picker result and are cropped by pinching before upload. The order,
 * primary flag and visibility that the UI changes are read back from the API.
 */
package com.rallelio.staging

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhotosTest : AppDriver() {
    private val photos get() = api.accounts.getValue("ana@example.es").photos

    /**
     * A solid red JPEG at quality 90, 200 by 120 pixels by default, that decodes as a real
     * picture.
     */
    private fun jpeg(width: Int = 200, height: Int = 120) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Chooses [bytes] in the system picker, as its result. */
    private fun pick(bytes: ByteArray) {
        click(R.string.choose_photo)
        val file = File(context.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        scenario!!.onActivity {
            // Answers the activity the click started for a result with the cached file's URI; the
            // click must come first, or there is no started intent to answer.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun atPhotos(uploaded: Int = 0) {
        val token = account(4)
        // Uploads directly to the API before sign-in; the first upload becomes primary because no
        // photo was primary yet.
        repeat(uploaded) { RallelioApi(api.baseUrl).uploadPhoto(token, jpeg(), "contacts") }
        signIn()
        see(R.string.photos_intro)
    }

    @Test fun pickedPhotoIsCroppedAndUploaded() {
        atPhotos()
        pick(jpeg())
        see(R.string.crop_help)
        ui.onNodeWithContentDescription(text(R.string.crop_title)).performTouchInput {
            pinch(center - Offset(20f, 0f), center - Offset(60f, 0f), center + Offset(20f, 0f), center + Offset(60f, 0f), 300)
        }
        click(R.string.use_photo)
        see(R.string.primary_photo)
        see(text(R.string.moderation_state, text(R.string.moderation_pending)))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decodes only the bounds, which is enough to check the size of the cropped upload.
        BitmapFactory.decodeByteArray(photos.single().bytes, 0, photos.single().bytes.size, bounds)
        // The pinch zooms in: a smaller square than the whole 120 px high picture is cut out.
        assertEquals(bounds.outWidth, bounds.outHeight)
        assertTrue(bounds.outWidth in 30..100)
        assertEquals("contacts", photos.single().visibility)
    }

    @Test fun undecodablePictureShowsAnError() {
        atPhotos()
        pick("no es una imagen".toByteArray())
        see(R.string.photo_decode_error)
    }

    @Test fun primaryOrderVisibilityAndDeleteChangeTheStandIn() {
        atPhotos(uploaded = 2)
        // The API keeps photos in upload order, so first is the primary one, with sort order 0.
        val (first, second) = photos.map { it.id }
        click(R.string.make_primary)
        until { photos.single { it.isPrimary }.id == second }
        // The second move-up node is expected to belong to the second photo.
        ui.onAllNodesWithText(text(R.string.move_up))[1].performClick()
        until { photos.sortedBy { it.sortOrder }.map { it.id } == listOf(second, first) }
        click(R.string.visibility_public)
        until { photos.single { it.id == second }.visibility == "public" }
        click(R.string.delete)
        // Deleting the primary second photo makes the API promote the photo with the lowest sort
        // order, so first is primary again, as checked below.
        until { photos.map { it.id } == listOf(first) }
        until { ui.onAllNodesWithText(text(R.string.delete)).fetchSemanticsNodes().size == 1 }
        assertEquals(true, photos.single().isPrimary)
    }

    @Test fun finishCompletesOnboardingAndOpensHome() {
        atPhotos(uploaded = 1)
        click(R.string.finish)
        see(R.string.home_intro)
        assertEquals(true, api.accounts.getValue("ana@example.es").completed)
    }
}
