/*
 * Immutable value for a selectable city; its subdivision may be null.
 */
package com.rallelio.staging

data class CityOption(
    val id: String,
    val name: String,
    val subdivision: String?
)
