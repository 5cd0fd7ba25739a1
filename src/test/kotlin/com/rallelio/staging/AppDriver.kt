/*
 * A base class for tests that drive the real MainActivity through the Compose test rule against
 * the API provided by the standIns rule. The helpers wait for text to appear or vanish, with a
 * 20-second limit, before acting on it, so tests follow the app's asynchronous screens. account
 * builds a user through the app's own API client, skipping the UI for the onboarding steps a test
 * does not exercise. signUp, signIn and home then enter that account through the UI.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallelio.staging.stubs.StandIns
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the stand-ins and MainActivity, and drives the app as a person would. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppDriver {
    /**
     * The order 0 rule is set up before the Compose rule, so the API exists before any activity
     * starts.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * The scenario is replaced only by launch and closed after each test.
     */
    var scenario: ActivityScenario<MainActivity>? = null
        private set
    val api get() = standIns.api
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val store get() = SecureSessionStore(context)

    @After fun close() { scenario?.close() }

    fun launch() {
        // Closing the previous scenario first keeps a single activity running when a test launches
        // again.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)
    /**
     * Substring matching lets a check find text that is embedded in a longer string, such as a
     * formatted message.
     */
    fun see(text: String) = ui.waitUntil(20_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun see(id: Int) = see(text(id))
    fun gone(text: String) = ui.waitUntil(20_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /** Waits for [condition], then for the app to finish the work in hand. */
    fun until(condition: () -> Boolean) {
        ui.waitUntil(20_000, condition)
        // The app's only progress bar is StatusLine's indeterminate one, so its absence means busy
        // is false.
        ui.waitUntil(20_000) { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Waiting first avoids clicking before the text exists; when several nodes match, the first
     * one is clicked.
     */
    fun click(text: String) { see(text); ui.onAllNodesWithText(text).onFirst().performClick() }
    fun click(id: Int) = click(text(id))
    fun clickAll(id: Int) {
        see(id)
        val nodes = ui.onAllNodesWithText(text(id))
        // The count is read once, and each matching node is clicked by index.
        repeat(nodes.fetchSemanticsNodes().size) { nodes[it].performClick() }
    }
    /**
     * Unlike click, this does not wait, so the description must already be on screen.
     */
    fun tap(description: String) = ui.onAllNodesWithContentDescription(description).onFirst().performClick()
    /**
     * The field is found by its label text, which must match exactly one node.
     */
    fun type(label: Int, value: String) = ui.onNodeWithText(text(label)).performTextInput(value)

    fun signUp(email: String = "ana@example.es", invite: String = "AMIGOS", confirm: String = PASSWORD) {
        launch()
        click(R.string.need_account)
        type(R.string.email, email)
        type(R.string.password, PASSWORD)
        type(R.string.password_confirm, confirm)
        type(R.string.invite_optional, invite)
        click(R.string.create_account)
    }

    fun signIn(email: String = "ana@example.es", password: String = PASSWORD) {
        launch()
        see(R.string.auth_intro)
        type(R.string.email, email)
        type(R.string.password, password)
        click(R.string.sign_in)
    }

    /** An account that has gone through the first [steps] onboarding steps, made through the app's own API client. */
    fun account(steps: Int = 5, email: String = "ana@example.es"): String {
        // A separate client on the same base URL builds the account without touching the app's own
        // state; accessToken!! fails the test if registration returns no token.
        val client = RallelioApi(api.baseUrl)
        val token = client.passwordRegister(email, PASSWORD, "test", "AMIGOS").accessToken!!
        val done = listOf(
            { client.acceptLegal(token, client.legal("ES", "es-ES").map { it.id }) },
            { client.updateProfile(token, ProfileDraft("ana", "1990-01-15", "Madrid", "Hola", "ES", religionCode = "ninguna")) },
            { client.updateInterests(token, setOf("musica")) },
            { client.updatePreferences(token, "ES", "es-ES", "Europe/Madrid", PreferenceDraft()) },
            { client.completeOnboarding(token) },
        )
        // Steps run in order, and take picks a prefix. For example, steps = 2 accepts the legal
        // documents and saves the profile, while 5 also completes onboarding and 0 only registers.
        done.take(steps).forEach { it() }
        return token
    }

    fun home(email: String = "ana@example.es") {
        // A fully onboarded account is created before sign-in, so the app goes straight to Home.
        account(email = email)
        signIn(email)
        see(R.string.home_intro)
    }

    companion object {
        const val PASSWORD = "secreto123"
    }
}
