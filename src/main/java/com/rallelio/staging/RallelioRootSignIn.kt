/*
 * Signs in or registers with email and password, stores the issued session, then hands off to
 * enter with the access token. Authentication runs on the IO dispatcher inside runCatching, so
 * errors become a readable message instead of escaping. The many Compose states from the caller
 * are only passed on to enter. Busy stays raised for the whole attempt.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rallelioRootSignIn(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    register: Boolean,
    api: RallelioApi,
    email: String,
    password: String,
    installationId: String,
    invite: String,
    sessions: SecureSessionStore,
    context: Context,
    token: MutableState<String?>,
    scope: CoroutineScope,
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
) {
    busy.value = true
    // Clears any earlier error so an old message does not remain on screen during this attempt.
    message.value = ""
    runCatching {
        withContext(Dispatchers.IO) {
            passwordAuth(
                register = register,
                api = api,
                email = email,
                password = password,
                installationId = installationId,
                inviteCode = invite
            )
        }
    }.onSuccess { authentication ->
        val access = authentication.accessToken
        val refresh = authentication.refreshToken
        // Both tokens must be present. A response with only one of them goes to the else branch,
        // just like a pending account.
        if (access != null && refresh != null) {
            // The pair is saved before token is published, and enter gets the access token
            // directly rather than reading it back from token.
            sessions.save(access, refresh)
            token.value = access
            enter(
                scope = scope,
                busy = busy,
                api = api,
                countries = countries,
                interestOptions = interestOptions,
                photos = photos,
                agents = agents,
                conversations = conversations,
                wallPosts = wallPosts,
                rooms = rooms,
                religionOptions = religionOptions,
                myProfile = myProfile,
                myPreferences = myPreferences,
                selectedInterests = selectedInterests,
                countryCode = countryCode,
                locale = locale,
                screen = screen,
                photoBitmaps = photoBitmaps,
                agentBitmaps = agentBitmaps,
                context = context,
                message = message,
                accessToken = access
            )
        } else {
            // No tokens yet: the account is waiting for approval
            message.value = authentication.message ?: context.getString(R.string.pending_approval)
        }
    }.onFailure { failure ->
        message.value = failure.userMessage(context)
    }
    // Lowered after either outcome. Enter also receives busy, so it may set the flag again on its
    // own.
    busy.value = false
}
