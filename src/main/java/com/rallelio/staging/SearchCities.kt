/*
 * Updates the city field and fetches matching cities off the main thread, so that only the latest
 * query can replace the suggestions.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Typing into the city field: the text is no longer a picked city, and the suggestions are
 * replaced by the cities that match it, unless the text has changed again in the meantime.
 */
internal fun searchCities(
    scope: CoroutineScope,
    cityRef: MutableState<String>,
    citySelectedRef: MutableState<Boolean>,
    citySuggestionsRef: MutableState<List<CityOption>>,
    api: RallelioApi,
    selectedCountryRef: MutableState<String>,
    query: String,
) {
    cityRef.value = query
    citySelectedRef.value = false
    // A blank query clears the suggestions at once and makes no request.
    if (query.isBlank()) {
        citySuggestionsRef.value = emptyList()
        return
    }
    scope.launch {
        val found = withContext(Dispatchers.IO) { findCities(api, query, selectedCountryRef) }
        // This guard drops stale results. For example, if "Ma" returns after the field already
        // reads "Mad", the list for "Ma" is discarded.
        if (cityRef.value == query) citySuggestionsRef.value = found
    }
}
