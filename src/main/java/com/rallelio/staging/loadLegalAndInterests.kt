/*
 * Fetches legal documents for the current country and locale, then interest options for the
 * locale, and returns both as a pair.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

internal suspend fun loadLegalAndInterests(
    api: RallelioApi,
    countryCode: MutableState<String>,
    locale: MutableState<String>
): Pair<List<LegalDocument>, List<InterestOption>> =
    api.legal(countryCode.value, locale.value) to api.interests(locale.value)
