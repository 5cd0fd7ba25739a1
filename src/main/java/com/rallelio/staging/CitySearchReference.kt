/*
 * Wraps the profile screen's coroutine scope, city states, selected country and API as a
 * one-argument function, so each invoke hands the typed query to searchCities with them.
 */
package com.rallelio.staging

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Function reference to searchCities, bound to the profile screen's city state.
internal class CitySearchReference(
    private val scope: CoroutineScope,
    private val cityRef: MutableState<String>,
    private val citySelectedRef: MutableState<Boolean>,
    private val citySuggestionsRef: MutableState<List<CityOption>>,
    private val api: RallelioApi,
    private val selectedCountryRef: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        // Arguments follow searchCities' parameter order, with the query last.
        searchCities(scope, cityRef, citySelectedRef, citySuggestionsRef, api, selectedCountryRef, query)
    }
}
