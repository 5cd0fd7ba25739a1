/*
 * Author of a wall post, whose agent id, alias and avatar may be absent.
 */
package com.rallelio.staging

data class WallAuthor(
    val agentId: String?,
    val displayName: String,
    val alias: String?,
    val avatarPath: String?,
    val isAi: Boolean,
)
