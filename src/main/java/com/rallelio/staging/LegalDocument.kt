/*
 * Immutable legal text with its type, title, locale and country code.
 */
package com.rallelio.staging

data class LegalDocument(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val locale: String,
    val countryCode: String
)
