/*
 * Renders one form that switches between sign-in and registration, keeps every field in remembered
 * local state, and hands the submit to s.signIn inside s.launch. Registration adds a password
 * confirmation and an optional invite, which are checked and sent only in that mode.
 */
package com.rallelio.staging

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/** Sign in, or create an account; both go through rallelioRootSignIn. */
@Composable
internal fun AuthScreen(s: RallelioState) {
    // Fields typed in one mode survive a switch to the other, but only the values the current mode
    // uses are sent.
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    ScreenColumn(s, stringResource(R.string.app_name)) {
        Text(stringResource(R.string.auth_intro))
        Field(email, R.string.email) { email = it }
        Field(password, R.string.password, secret = true) { password = it }
        if (register) {
            Text(stringResource(R.string.password_hint))
            Field(confirm, R.string.password_confirm, secret = true) { confirm = it }
            Field(invite, R.string.invite_optional) { invite = it }
            Text(stringResource(R.string.invite_help))
        }
        // In registration mode a password mismatch stops here, before any network call, and shows
        // a message; outside registration the invite is sent as an empty string.
        Button(
            onClick = {
                if (register && password != confirm) {
                    s.message.value = s.text(R.string.password_mismatch)
                } else {
                    s.launch { s.signIn(register, email, password, if (register) invite else "") }
                }
            },
            enabled = !s.busy.value && email.isNotBlank() && password.isNotEmpty(),
        ) { Text(stringResource(if (register) R.string.create_account else R.string.sign_in)) }
        // Switching modes also clears any shown message, so an error from the other mode doesn't
        // stay on screen.
        TextButton({ register = !register; s.message.value = "" }) {
            Text(stringResource(if (register) R.string.have_account else R.string.need_account))
        }
        if (!register) Text(stringResource(R.string.approved_sign_in_help))
    }
}
