/*
 * Bundles catalog lists, profile and preference drafts, market code, locale and the next screen
 * into one immutable value; selectedInterests is a Set, so duplicate keys collapse.
 */
package com.rallelio.staging

internal data class LoadedOnboarding(
    val countries: List<MarketCountry>,
    val interests: List<InterestOption>,
    val photos: List<UserPhoto>,
    val agents: List<AgentPreview>,
    val conversations: List<ConversationPreview>,
    val wall: List<WallPost>,
    val rooms: List<SocialRoom>,
    val religions: List<ReligionOption>,
    val profile: ProfileDraft,
    val preferences: PreferenceDraft,
    val selectedInterests: Set<String>,
    val countryCode: String,
    val locale: String,
    val next: AppScreen
)
