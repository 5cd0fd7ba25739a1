package com.rallelio.staging

/**
 * Top-level enum of the home screen's destinations.
 */
enum class MainDestination {
    Discover,
    Wall,
    Rooms,
    Chats,
    Profile
}
