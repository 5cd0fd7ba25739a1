/*
 * Immutable value holding one chat message's id, sender type and text body.
 */
package com.rallelio.staging

data class ChatMessage(
    val id: String,
    val senderType: String,
    val body: String
)
