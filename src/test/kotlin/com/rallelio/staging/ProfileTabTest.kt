/*
 * Opens the profile tab from home, enters a section's edit screen by tapping its title, saves, and
 * checks both the tab and what the API stored for the account.
 */
package com.rallelio.staging

import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTabTest : AppDriver() {
    private val account get() = api.accounts.getValue("ana@example.es")

    /**
     * part is a string resource id; its text is the title tapped, and the save button shows that
     * the edit screen has opened.
     */
    private fun edit(part: Int) {
        home()
        click(R.string.profile_title)
        see(R.string.logout)
        tap(text(part))
        see(R.string.save_continue)
    }

    @Test fun editedBioShowsOnTheTabAndInTheStandIn() {
        edit(R.string.profile_title)
        ui.onNodeWithText(text(R.string.bio)).performTextClearance()
        type(R.string.bio, "Ahora vivo junto al mar")
        click(R.string.save_continue)
        see(R.string.logout)
        see("Ahora vivo junto al mar")
        assertEquals("Ahora vivo junto al mar", account.profile!!.getString("bio"))
    }

    @Test fun editedInterestsAreSaved() {
        edit(R.string.interests_title)
        click("Viajes")
        click(R.string.save_continue)
        // The account is expected to already have Música, so tapping Viajes adds a second interest
        // instead of replacing it.
        see("Música · Viajes")
        assertEquals(setOf("musica", "viajes"), account.interests)
    }

    @Test fun editedPreferenceIsSaved() {
        edit(R.string.preferences_title)
        click(text(R.string.dating))
        click(R.string.save_continue)
        see(R.string.logout)
        assertEquals(true, account.preferences!!.getBoolean("wantsDating"))
    }

    @Test fun galleryOpensThePhotoScreenAndReturns() {
        home()
        click(R.string.profile_title)
        tap(text(R.string.photos_title))
        click(R.string.back)
        see(R.string.logout)
    }

    @Test fun logoutClearsTheSessionAndARestartOpensAuth() {
        home()
        click(R.string.profile_title)
        click(R.string.logout)
        see(R.string.auth_intro)
        // With no stored session, the next launch must open auth again instead of renewing.
        assertTrue(!store.hasSession())
        launch()
        see(R.string.auth_intro)
    }
}
