/*
 * Immutable preference settings with a default for every field, so a draft built with no arguments
 * leaves dating, memory, reminders and initiative off.
 */
package com.rallelio.staging

data class PreferenceDraft(
    val wantsFriendship: Boolean = true,
    val wantsConversation: Boolean = true,
    val wantsDating: Boolean = false,
    val wantsCommunity: Boolean = true,
    val messagesFrom: String = "contacts",
    val profileVisibility: String = "public",
    val photoVisibility: String = "contacts",
    val memoryEnabled: Boolean = false,
    val remindersEnabled: Boolean = false,
    val initiativeEnabled: Boolean = false,
    val religionVisibility: String = "private",
)
