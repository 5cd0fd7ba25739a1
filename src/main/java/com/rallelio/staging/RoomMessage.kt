/*
 * Immutable room message holding its id, body, creation time string and WallAuthor.
 */
package com.rallelio.staging

data class RoomMessage(
    val id: String,
    val body: String,
    val createdAt: String,
    val author: WallAuthor,
)
