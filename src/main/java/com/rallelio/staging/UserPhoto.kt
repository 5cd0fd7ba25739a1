/*
 * Describes one user photo: its order, primary flag, visibility, moderation state and content
 * path.
 */
package com.rallelio.staging

data class UserPhoto(
    val id: String,
    val sortOrder: Int,
    val isPrimary: Boolean,
    val visibility: String,
    val moderationStatus: String,
    val contentPath: String,
)
