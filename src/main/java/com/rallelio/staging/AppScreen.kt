/*
 * Enumerates the app's screens; being internal, it is visible only inside this module.
 */
package com.rallelio.staging

internal enum class AppScreen {
    Loading,
    Auth,
    Market,
    Legal,
    Profile,
    Interests,
    Preferences,
    Photos,
    Home,
    Chat,
    Room,
    AgentProfile,
    ProfileEdit,
    InterestsEdit,
    PreferencesEdit,
    GalleryEdit
}
