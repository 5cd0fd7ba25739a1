/*
 * Sends an action decision for one agent to the API on the IO dispatcher and turns any failure
 * into user-facing text in the shared message state.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgentDecisionSender(
    private val api: RallelioApi,
    private val agent: AgentPreview,
    private val action: String,
    private val token: MutableState<String?>,
    private val context: Context,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        runCatching {
            withContext(Dispatchers.IO) {
                // A null token throws here and is reported the same way.
                api.decideAgent(token.value!!, agent.id, action)
            }
        }.onFailure { error -> message.value = error.userMessage(context) }
    }
}
