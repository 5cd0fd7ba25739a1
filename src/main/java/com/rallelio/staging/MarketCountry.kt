/*
 * One market country with its launch flag and offered locales.
 */
package com.rallelio.staging

data class MarketCountry(
    val countryCode: String,
    val name: String,
    val launchEnabled: Boolean,
    val locales: List<MarketLocale>
)
