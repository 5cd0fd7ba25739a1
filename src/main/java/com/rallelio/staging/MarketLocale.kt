/*
 * One market locale: its code, display name and registration flag.
 */
package com.rallelio.staging

data class MarketLocale(
    val locale: String,
    val displayName: String,
    val registrationEnabled: Boolean
)
