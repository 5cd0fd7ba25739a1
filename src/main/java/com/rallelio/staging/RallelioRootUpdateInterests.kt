/*
 * Sends the chosen interest set to the server with the current access token.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun rallelioRootUpdateInterests(
    api: RallelioApi,
    selected: Set<String>,
    token: MutableState<String?>,
) {
    api.updateInterests(token.value!!, selected)
}
