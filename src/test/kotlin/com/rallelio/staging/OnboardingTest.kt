/*
 * Starts an account a given number of onboarding steps in, signs in, and drives one step screen
 * per test: market and legal documents, profile with date picker and city search, interests, and
 * preferences. Assertions read back what the API stored for the account.
 */
package com.rallelio.staging

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class OnboardingTest : AppDriver() {
    private val account get() = api.accounts.getValue("ana@example.es")

    private fun at(steps: Int) {
        account(steps)
        signIn()
        // Turns the starting step into the progress number shown out of 6; for example, at(2)
        // expects step 4 of 6. Only indexes 0 to 3 are used here.
        see(text(R.string.step_progress, listOf(1, 3, 4, 5, 6)[steps], 6))
    }

    @Test fun marketWithFiveDocumentsOpensLegal() {
        at(0)
        click("Español (España)")
        click(R.string.continue_label)
        see(R.string.legal_intro)
        // The API holds all five legal documents for ES/es-ES, so one accept button per document
        // is expected.
        assertEquals(5, ui.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.accept_document))).fetchSemanticsNodes().size)
    }

    @Test fun marketWithIncompleteLegalSetIsNotReady() {
        at(0)
        click("Español (México)")
        click(R.string.continue_label)
        // The API holds only three of the five documents for MX/es-MX, and the screen is expected
        // to say the legal set is not ready.
        see(R.string.legal_not_ready)
    }

    @Test fun profileWithDatePickerAndCitySearchIsSaved() {
        at(1)
        type(R.string.alias, "Ana")
        click(R.string.select_birth_date)
        // Enters the date as month, day and year digits into the text field inside the date
        // dialog; it is shown back as 1990-01-15.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("01151990")
        click(R.string.continue_label)
        see("1990-01-15")
        type(R.string.city, "mala")
        click("Málaga, Andalucía")
        type(R.string.bio, "Me gusta el mar")
        click("Católica")
        ui.onNodeWithText(text(R.string.save_continue)).assertIsNotEnabled()
        click(R.string.adult_confirm)
        click(R.string.save_continue)
        see(R.string.interests_intro)
        val profile = account.profile!!
        // The API stores the profile body as sent, so the lower-case alias and the religion code,
        // rather than its label, both come from the app.
        assertEquals(listOf("ana", "1990-01-15", "Málaga", "ES", "catolica"), listOf("alias", "birthDate", "city", "countryCode", "religionCode").map(profile::getString))
    }

    @Test fun citySearchWithNoMatchShowsNoSuggestion() {
        at(1)
        type(R.string.city, "Mad")
        see("Comunidad de Madrid")
        type(R.string.city, "xyz")
        // The API matches the folded query as a substring of city names, so xyz yields no
        // suggestion and the earlier one must go.
        gone("Comunidad de Madrid")
    }

    @Test @Config(shadows = [MalagaGeocoder::class])
    fun detectCityWithPermissionFillsTheCity() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)!!)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.72; longitude = -4.42 })
        at(1)
        click(R.string.detect_city)
        see(R.string.city_detected)
        see("Málaga")
    }

    @Test fun interestsAreSavedAndOpenPreferences() {
        at(2)
        click("Viajes")
        click("Cine")
        click(R.string.save_continue)
        see(R.string.ai_permissions)
        assertEquals(setOf("viajes", "cine"), account.interests)
    }

    @Test fun preferencesAreSavedAndOpenPhotos() {
        at(3)
        click(text(R.string.dating))
        click(R.string.save_continue)
        see(R.string.photos_intro)
        assertEquals(true, account.preferences!!.getBoolean("wantsDating"))
        assertEquals("ES", account.countryCode)
    }

    /** The device's geocoder: every location is in Málaga. */
    @Implements(Geocoder::class)
    class MalagaGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale("es", "ES")).apply { locality = "Málaga" })
    }
}
