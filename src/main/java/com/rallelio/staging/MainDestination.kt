package com.rallelio.staging

/**
 * Private top-level enum, so only this file can refer to it.
 */
private enum class MainDestination {
    Discover,
    Wall,
    Rooms,
    Chats,
    Profile
}
