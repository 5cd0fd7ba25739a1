/*
 * Immutable summary of one conversation; the avatar path, last message and last sender type may be
 * null.
 */
package com.rallelio.staging

data class ConversationPreview(
    val id: String,
    val agentId: String,
    val displayName: String,
    val city: String,
    val profession: String,
    val avatarPath: String?,
    val isAi: Boolean,
    val lastMessage: String?,
    val lastSenderType: String?
)
