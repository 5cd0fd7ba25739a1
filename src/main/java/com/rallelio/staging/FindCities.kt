package com.rallelio.staging

import androidx.compose.runtime.MutableState

/** Cities matching the requested text in the user's selected country; empty on any failure. */
internal suspend fun findCities(api: RallelioApi, requested: String, selectedCountryRef: MutableState<String>): List<CityOption> =
    runCatching { api.cities(selectedCountryRef.value, requested) }.getOrElse { emptyList() }
