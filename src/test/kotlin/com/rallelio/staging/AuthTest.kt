/*
 * Drives sign-up, sign-in and session renewal through the UI and checks the screens together with
 * the accounts and tokens the API holds; the API's failure messages are expected on screen word
 * for word.
 */
package com.rallelio.staging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppDriver() {
    @Test fun registerWithInviteSignsInAndOpensMarket() {
        signUp()
        see(R.string.market_intro)
        assertTrue(store.hasSession())
        // The API approves only registrations that send a non-empty invite code, so this relies on
        // signUp's default invite.
        assertTrue(api.accounts.getValue("ana@example.es").approved)
    }

    @Test fun registerWithoutInviteShowsPending() {
        signUp(invite = "")
        see("pendiente de aprobación")
        assertTrue(!store.hasSession())
    }

    @Test fun mismatchedPasswordsSendNothing() {
        signUp(confirm = "otra-clave")
        see(R.string.password_mismatch)
        assertTrue(api.accounts.isEmpty())
    }

    @Test fun wrongPasswordShowsTheApiMessage() {
        account()
        signIn(password = "equivocada")
        see("Correo o contraseña incorrectos")
    }

    @Test fun restartWithStoredSessionRenewsAndRoutes() {
        signUp()
        see(R.string.market_intro)
        val before = store.refreshToken()
        launch()
        see(R.string.market_intro)
        // A renewal removes the used refresh token and issues a new pair, so a changed token shows
        // the restart renewed the session.
        assertNotEquals(before, store.refreshToken())
    }

    @Test fun restartWithARejectedRefreshTokenOpensAuthWithTheApiMessage() {
        signUp()
        see(R.string.market_intro)
        // Spends the stored refresh token directly; the API deletes it on use, so the renewal on
        // the next launch gets a 401.
        RallelioApi(api.baseUrl).refresh(store.refreshToken()!!)
        launch()
        see(R.string.auth_intro)
        see("La sesión ha caducado")
    }

    @Test fun expiredAccessTokenIsRenewedOnceAndTheCallSucceeds() {
        signUp()
        click("Español (España)")
        click(R.string.continue_label)
        see(R.string.legal_intro)
        val before = store.accessToken()
        // With every access token cleared, the next authorized call gets a 401 and must be renewed
        // for the acceptance to be saved.
        api.expireAccessTokens()
        clickAll(R.string.accept_document)
        click(R.string.accept_continue)
        see(R.string.alias)
        assertNotEquals(before, store.accessToken())
        assertEquals(true, api.accounts.getValue("ana@example.es").legalAccepted)
    }

    @Test fun failedBootstrapShowsTheError() {
        api.stop()
        launch()
        see(R.string.generic_error)
    }
}
