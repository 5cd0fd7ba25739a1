/*
 * Immutable option pairing a slug with its display label.
 */
package com.rallelio.staging

data class InterestOption(
    val slug: String,
    val label: String
)
