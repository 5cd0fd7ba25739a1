/*
 * Drives the wall and rooms through the UI and reads results back from the API. Two tests hold the
 * API's own lock so that its request handling stalls, which lets a reload or a token renewal land
 * at a chosen moment.
 */
package com.rallelio.staging

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WallAndRoomsTest : AppDriver() {
    private lateinit var token: String
    /**
     * Refetched from the API on every read, with the token from wall(); new posts go to the front,
     * so the first entry is the newest.
     */
    private val newestPost get() = RallelioApi(api.baseUrl).wall(token).first()

    private fun wall() {
        token = account()
        signIn()
        click("Muro")
        see(newestPost.body)
    }

    @Test fun likeThenUnlikeAPost() {
        wall()
        tap("Me gusta")
        // Exactly one like icon switched on means the tapped post now shows as liked.
        until { ui.onAllNodes(hasContentDescription("Me gusta") and isOn()).fetchSemanticsNodes().size == 1 }
        assertEquals(listOf(true, 1), newestPost.let { listOf(it.likedByMe, it.likes) })
        tap("Me gusta")
        until { !newestPost.likedByMe }
        // Waits up to 20 seconds for no like icon to be on after the unlike.
        ui.waitUntil(20_000) { ui.onAllNodes(hasContentDescription("Me gusta") and isOn()).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun commentOnAPost() {
        wall()
        ui.onAllNodesWithText(text(R.string.message_label)).onFirst().performTextInput("¡Qué bonito!")
        click(R.string.send_message)
        // commentCount counts every comment stored on the post, so 1 means this one comment
        // arrived.
        until { newestPost.commentCount == 1 }
    }

    @Test fun shareShowsItsConfirmation() {
        wall()
        tap("Compartir")
        see("Compartido solo con tus contactos")
        assertEquals(1, newestPost.shareCount)
    }

    @Test fun openARoomAndPostAMessage() {
        home()
        // The stand-in holds the rooms' reload until Discover has opened; the reload must still land without an error.
        synchronized(api) {
            click("Salas")
            click("Descubrir")
            ui.waitForIdle()
        }
        click("Salas")
        click("Club de lectura")
        see(R.string.message_label)
        type(R.string.message_label, "Hola a todos")
        click(R.string.send_message)
        see("Hola a todos")
        see("ana")
        ui.onAllNodesWithText(text(R.string.generic_error)).assertCountEquals(0)
    }

    @Test fun refreshShowsANewPost() {
        wall()
        api.addWallPost("Recién publicado")
        tap("Actualizar")
        see("Recién publicado")
    }

    @Test fun refreshThatCannotLoadShowsTheError() {
        wall()
        val before = store.refreshToken()
        // The renewal waits at the stand-in until the click's work is idle; the lists then meet a stopped server.
        synchronized(api) { tap("Actualizar"); shadowOf(Looper.getMainLooper()).idle() }
        while (store.refreshToken() == before) Thread.sleep(10)
        api.stop()
        see(R.string.generic_error)
        ui.onNode(hasContentDescription("Actualizar")).assertIsEnabled()
    }
}
