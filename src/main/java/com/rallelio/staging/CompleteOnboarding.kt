package com.rallelio.staging

import androidx.compose.runtime.MutableState

// Marks onboarding as done for the signed-in account; the response is not used.
internal suspend fun completeOnboarding(api: RallelioApi, token: MutableState<String?>) {
    // Throws if the token is null, so call only while signed in.
    api.completeOnboarding(token.value!!)
}
