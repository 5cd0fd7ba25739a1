package com.rallelio.staging

import androidx.compose.runtime.MutableState

/** Cities matching the detected city name in the user's selected country; empty on any failure. */
internal suspend fun lookupCity(api: RallelioApi, detected: String, selectedCountryRef: MutableState<String>): List<CityOption> =
    runCatching { api.cities(selectedCountryRef.value, detected) }.getOrElse { emptyList() }
