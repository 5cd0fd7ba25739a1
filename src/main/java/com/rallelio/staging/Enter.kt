/*
 * Collects an account's whole start-up snapshot in one background pass, copies it into the
 * caller's state holders, fetches the pictures it refers to, and only then switches screen.
 * loadOnboarding makes every request one after another on Dispatchers.IO and picks the next screen
 * from whichever onboarding fields are still missing. enter runs it inside scope and holds busy
 * true for the whole pass.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads the account's onboarding state and every list the app shows, then opens the first
 * unfinished step: Market, Legal (through Market), Profile, Interests, Preferences, Photos, Home.
 * A failure shows its message on the Auth screen.
 */
internal fun enter(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: RallelioApi,
    countries: MutableState<List<MarketCountry>>,
    interestOptions: MutableState<List<InterestOption>>,
    photos: MutableState<List<UserPhoto>>,
    agents: MutableState<List<AgentPreview>>,
    conversations: MutableState<List<ConversationPreview>>,
    wallPosts: MutableState<List<WallPost>>,
    rooms: MutableState<List<SocialRoom>>,
    religionOptions: MutableState<List<ReligionOption>>,
    myProfile: MutableState<ProfileDraft?>,
    myPreferences: MutableState<PreferenceDraft>,
    selectedInterests: MutableState<Set<String>>,
    countryCode: MutableState<String>,
    locale: MutableState<String>,
    screen: MutableState<AppScreen>,
    photoBitmaps: SnapshotStateMap<String, Bitmap>,
    agentBitmaps: SnapshotStateMap<String, Bitmap>,
    context: Context,
    message: MutableState<String>,
    accessToken: String,
) {
    scope.launch {
        busy.value = true
        // The current countryCode and locale are read before the load and serve only as fallbacks
        // when the server sends none. Holders are assigned only in onSuccess, after every request
        // has succeeded, so a failure in any one request leaves them all as they were.
        runCatching { withContext(Dispatchers.IO) { loadOnboarding(api, accessToken, countryCode.value, locale.value) } }
            .onSuccess { loaded ->
                countries.value = loaded.countries
                interestOptions.value = loaded.interests
                photos.value = loaded.photos
                agents.value = loaded.agents
                conversations.value = loaded.conversations
                wallPosts.value = loaded.wall
                rooms.value = loaded.rooms
                religionOptions.value = loaded.religions
                myProfile.value = loaded.profile
                myPreferences.value = loaded.preferences
                selectedInterests.value = loaded.selectedInterests
                countryCode.value = loaded.countryCode
                locale.value = loaded.locale
                // Pictures load before the screen changes, so the next screen opens with the
                // fetched bitmaps already in place and busy still true.
                loadPhotoBodies(photoBitmaps, api, accessToken, loaded.photos)
                loadAgentBodies(agentBitmaps, api, accessToken, loaded.agents)
                screen.value = loaded.next
            }
            .onFailure {
                // Any exception from the load is turned into a display message by userMessage, and
                // the user goes back to Auth.
                message.value = it.userMessage(context)
                screen.value = AppScreen.Auth
            }
        // This runs after either branch, so busy clears on success and on failure alike.
        busy.value = false
    }
}

private fun loadOnboarding(api: RallelioApi, token: String, country: String, language: String): LoadedOnboarding {
    val me = api.onboarding(token)
    val countryCode = me.text("countryCode") ?: country
    val locale = me.text("locale") ?: language
    // A blank locale falls back to the device's language tag, such as "es-ES", for the region and
    // interest lists only; the returned locale stays blank.
    val listLocale = locale.ifBlank { Locale.getDefault().toLanguageTag() }
    val profile = me.optJSONObject("profile")
    val preferences = me.optJSONObject("preferences")
    // The interests array becomes a set of slugs, so duplicates collapse. A missing array gives an
    // empty set, which later sends the user to Interests.
    val interests = me.optJSONArray("interests")?.let { slugs -> List(slugs.length()) { slugs.getString(it) } }.orEmpty().toSet()
    // Each preference field the server omits falls back to the matching field of a default
    // PreferenceDraft.
    val defaults = PreferenceDraft()
    return LoadedOnboarding(
        countries = api.regions(listLocale),
        interests = api.interests(listLocale),
        photos = api.photos(token),
        agents = api.agents(token),
        conversations = api.conversations(token),
        wall = api.wall(token),
        rooms = api.rooms(token),
        religions = api.religions(),
        profile = profile?.let {
            // The arguments are positional, so their order must follow ProfileDraft's constructor.
            // optString yields "" for a missing field, while text yields null.
            ProfileDraft(
                it.optString("alias"), it.optString("birthDate"), it.optString("city"), it.optString("bio"),
                it.text("countryCode") ?: countryCode, it.text("religionCode"), it.text("smokingStatus"),
                it.text("drinkingStatus"), it.text("parentStatus"), it.text("childrenIntention"),
                it.text("petsStatus"), it.text("petsDetail"), it.text("bodyType"),
            )
        } ?: ProfileDraft("", "", "", "", countryCode),
        preferences = preferences?.let {
            // These arguments are also positional. Several JSON names differ from the draft's
            // fields: for example, photoDefaultVisibility fills photoVisibility and
            // agentMemoryEnabled fills memoryEnabled.
            PreferenceDraft(
                it.optBoolean("wantsFriendship", defaults.wantsFriendship),
                it.optBoolean("wantsConversation", defaults.wantsConversation),
                it.optBoolean("wantsDating", defaults.wantsDating),
                it.optBoolean("wantsCommunity", defaults.wantsCommunity),
                it.text("messagesFrom") ?: defaults.messagesFrom,
                it.text("profileVisibility") ?: defaults.profileVisibility,
                it.text("photoDefaultVisibility") ?: defaults.photoVisibility,
                it.optBoolean("agentMemoryEnabled", defaults.memoryEnabled),
                it.optBoolean("agentRemindersEnabled", defaults.remindersEnabled),
                it.optBoolean("agentInitiativeEnabled", defaults.initiativeEnabled),
                it.text("religionVisibility") ?: defaults.religionVisibility,
            )
        } ?: defaults,
        selectedInterests = interests,
        countryCode = countryCode,
        locale = locale,
        next = when {
            // The checks run top to bottom and the first match wins. An account with legal
            // accepted and a profile but no interests goes to Interests even if its preferences
            // are also missing. optBoolean treats a missing flag as false.
            !me.optBoolean("legalAccepted") -> AppScreen.Market
            profile == null -> AppScreen.Profile
            interests.isEmpty() -> AppScreen.Interests
            preferences == null -> AppScreen.Preferences
            !me.optBoolean("completed") -> AppScreen.Photos
            else -> AppScreen.Home
        },
    )
}

/** A string field, or null when it is missing or JSON null. */
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
