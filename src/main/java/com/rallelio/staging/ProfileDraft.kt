/*
 * Immutable profile values: alias, birth date, city, bio and country code must be given, while
 * every other field defaults to null when unset.
 */
package com.rallelio.staging

data class ProfileDraft(
    val alias: String,
    val birthDate: String,
    val city: String,
    val bio: String,
    val countryCode: String,
    val religionCode: String? = null,
    val smokingStatus: String? = null,
    val drinkingStatus: String? = null,
    val parentStatus: String? = null,
    val childrenIntention: String? = null,
    val petsStatus: String? = null,
    val petsDetail: String? = null,
    val bodyType: String? = null,
)
