/*
 * Holds one social room's identity, text, optional city, topic, status and participant count.
 */
package com.rallelio.staging

data class SocialRoom(
    val id: String,
    val slug: String,
    val title: String,
    val description: String,
    val city: String?,
    val topic: String,
    val status: String,
    val participantCount: Int,
)
