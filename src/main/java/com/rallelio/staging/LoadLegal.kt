/*
 * Fetches legal documents and interest options together on the IO dispatcher. It then stores both
 * lists and opens the Legal screen, or sets a message when the fetch fails or the document count
 * is wrong.
 */
package com.rallelio.staging

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLegal(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: RallelioApi,
    countryCode: MutableState<String>,
    locale: MutableState<String>,
    context: Context,
    legalDocuments: MutableState<List<LegalDocument>>,
    interestOptions: MutableState<List<InterestOption>>,
    screen: MutableState<AppScreen>,
) {
    busy.value = true
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            // The result is destructured below into the legal list and the interest list.
            loadLegalAndInterests(api, countryCode, locale)
        }
    }.onSuccess { (legal, interests) ->
        // The legal screen opens only when exactly five documents came back.
        if (legal.size == 5) {
            legalDocuments.value = legal
            interestOptions.value = interests
            screen.value = AppScreen.Legal
        } else {
            // For example, four documents leave both stored lists and the current screen
            // unchanged.
            message.value = context.getString(R.string.legal_not_ready)
        }
    }.onFailure {
        message.value = it.userMessage(context)
    }
    busy.value = false
}
