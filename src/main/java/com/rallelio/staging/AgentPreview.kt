/*
 * Holds one agent's profile as immutable values covering identity, location, lifestyle answers,
 * interests, photo paths, an online flag and an AI marker, compared by value as a data class.
 */
package com.rallelio.staging

/**
 * Only avatarPath and decision may be null; every other field, including both lists, must be
 * supplied.
 */
data class AgentPreview(
    val id: String,
    val displayName: String,
    val alias: String,
    val city: String,
    val country: String,
    val fictionalAge: Int,
    val profession: String,
    val shortBio: String,
    val biography: String,
    val education: String,
    val occupationDetail: String,
    val religion: String,
    val interests: List<String>,
    val smokingStatus: String,
    val drinkingStatus: String,
    val parentStatus: String,
    val childrenIntention: String,
    val petsStatus: String,
    val petsDetail: String,
    val bodyType: String,
    val online: Boolean,
    val isAi: Boolean,
    val avatarPath: String?,
    val galleryPaths: List<String>,
    val timezone: String,
    val decision: String?
)
