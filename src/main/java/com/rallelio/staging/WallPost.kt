/*
 * One wall post with its author. The like, comment and share counts default to zero and likedByMe
 * to false.
 */
package com.rallelio.staging

data class WallPost(
    val id: String,
    val body: String,
    val city: String?,
    val createdAt: String,
    val author: WallAuthor,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val commentCount: Int = 0,
    val shareCount: Int = 0,
)
