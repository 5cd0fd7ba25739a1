/*
 * RallelioState gathers every Compose state holder the app uses, together with the API client, the
 * session store and the coroutine scope. RallelioRoot builds one such state per generation, runs
 * its start once, and shows the screen that matches state.screen. Start works in order: bootstrap,
 * then a stored-session check, then renewal, then enter; any failure lands on the Auth screen or
 * stays on Loading with a message. Logging out clears the stored session and bumps the generation,
 * which drops every remembered value and starts over. The small composables below provide the
 * shared scrolling layout, the status line, and the form rows the screens are built from.
 */
package com.rallelio.staging

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's state, shared by every screen; the first-commit helpers take its holders. */
internal class RallelioState(
    val api: RallelioApi,
    val sessions: SecureSessionStore,
    val installationId: String,
    val context: Context,
    val scope: CoroutineScope,
    val logout: () -> Unit,
) {
    /**
     * The app starts on Loading, which shows only the app name and the status line until start
     * picks a screen.
     */
    val screen = mutableStateOf(AppScreen.Loading)
    /**
     * One busy flag for the whole app drives the progress bar in StatusLine and disables the
     * buttons that check it.
     */
    val busy = mutableStateOf(false)
    /**
     * A blank message shows nothing; StatusLine only prints non-blank text.
     */
    val message = mutableStateOf("")
    /**
     * The token stays null until a sign-in or a renewal stores an access token.
     */
    val token = mutableStateOf<String?>(null)
    val countries = mutableStateOf(emptyList<MarketCountry>())
    val legalDocuments = mutableStateOf(emptyList<LegalDocument>())
    val interestOptions = mutableStateOf(emptyList<InterestOption>())
    val religionOptions = mutableStateOf(emptyList<ReligionOption>())
    val photos = mutableStateOf(emptyList<UserPhoto>())
    val agents = mutableStateOf(emptyList<AgentPreview>())
    val conversations = mutableStateOf(emptyList<ConversationPreview>())
    val wallPosts = mutableStateOf(emptyList<WallPost>())
    val rooms = mutableStateOf(emptyList<SocialRoom>())
    val myProfile = mutableStateOf<ProfileDraft?>(null)
    val myPreferences = mutableStateOf(PreferenceDraft())
    val selectedInterests = mutableStateOf(emptySet<String>())
    val countryCode = mutableStateOf("")
    val locale = mutableStateOf("")
    /**
     * Photo bitmaps are keyed by contentPath; a state map recomposes readers when an entry is
     * added.
     */
    val photoBitmaps = mutableStateMapOf<String, Bitmap>()
    val agentBitmaps = mutableStateMapOf<String, Bitmap>()
    val destination = mutableStateOf(MainDestination.Discover)
    val activeAgent = mutableStateOf<AgentPreview?>(null)
    val conversationId = mutableStateOf<String?>(null)
    val chatTitle = mutableStateOf("")
    val chatMessages = mutableStateOf(emptyList<ChatMessage>())
    val pendingChatReplies = mutableIntStateOf(0)
    val activeRoom = mutableStateOf<SocialRoom?>(null)
    val roomMessages = mutableStateOf(emptyList<RoomMessage>())
    /**
     * A non-null value makes PhotosScreen show the crop view.
     */
    val cropSource = mutableStateOf<Bitmap?>(null)

    /**
     * The scope comes from rememberCoroutineScope, so launched work is cancelled when a logout
     * replaces this generation.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    /**
     * This resolves strings outside composition, where stringResource is not available.
     */
    fun text(id: Int): String = context.getString(id)

    /**
     * This forwards the state's holders to the top-level enter along with the new access token.
     */
    fun enter(accessToken: String) = enter(
        scope, busy, api, countries, interestOptions, photos, agents, conversations, wallPosts, rooms,
        religionOptions, myProfile, myPreferences, selectedInterests, countryCode, locale, screen,
        photoBitmaps, agentBitmaps, context, message, accessToken,
    )

    suspend fun signIn(register: Boolean, email: String, password: String, invite: String) = rallelioRootSignIn(
        busy, message, register, api, email, password, installationId, invite, sessions, context, token, scope,
        countries, interestOptions, photos, agents, conversations, wallPosts, rooms, religionOptions, myProfile,
        myPreferences, selectedInterests, countryCode, locale, screen, photoBitmaps, agentBitmaps,
    )

    /** Bootstrap; with a stored session, renew it and enter; else the Auth screen. */
    suspend fun start() {
        // busy is raised before the bootstrap and lowered on every path out of start.
        busy.value = true
        // If the bootstrap fails, the screen stays on Loading with the error message, and no
        // session check is made.
        runCatching { withContext(Dispatchers.IO) { SessionBootstrap(api).run() } }.onFailure {
            message.value = it.userMessage(context)
            busy.value = false
            return
        }
        if (!sessions.hasSession()) {
            screen.value = AppScreen.Auth
        } else {
            // The renewed token is stored before enter runs; if renewal fails, the user is sent to
            // Auth with the error shown.
            runCatching { withContext(Dispatchers.IO) { SessionRenewal(api).run() } }
                .onSuccess { token.value = it.accessToken; enter(it.accessToken) }
                .onFailure { message.value = it.userMessage(context); screen.value = AppScreen.Auth }
        }
        busy.value = false
    }
}

@Composable
internal fun RallelioRoot(api: RallelioApi, sessions: SecureSessionStore, installationId: String) {
    // Logging out starts a new generation: every remembered state is dropped and the start runs again.
    var generation by remember { mutableIntStateOf(0) }
    // Changing generation disposes everything inside this key, including the state, its scope and
    // the launched start.
    key(generation) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // remember has no keys, so within a generation the same state survives recomposition; the
        // logout lambda clears the stored session before bumping the generation.
        val state = remember {
            RallelioState(api, sessions, installationId, context, scope) { sessions.clear(); generation++ }
        }
        // With the Unit key, start runs once per generation.
        LaunchedEffect(Unit) { state.start() }
        Surface(Modifier.fillMaxSize()) {
            // Each AppScreen value maps to exactly one composable; the edit variants reuse the
            // onboarding screens with edit set to true.
            when (state.screen.value) {
                AppScreen.Loading -> ScreenColumn(state, stringResource(R.string.app_name)) {}
                AppScreen.Auth -> AuthScreen(state)
                AppScreen.Market -> MarketScreen(state)
                AppScreen.Legal -> LegalScreen(state)
                AppScreen.Profile -> ProfileScreen(state, edit = false)
                AppScreen.ProfileEdit -> ProfileScreen(state, edit = true)
                AppScreen.Interests -> InterestsScreen(state, edit = false)
                AppScreen.InterestsEdit -> InterestsScreen(state, edit = true)
                AppScreen.Preferences -> PreferencesScreen(state, edit = false)
                AppScreen.PreferencesEdit -> PreferencesScreen(state, edit = true)
                AppScreen.Photos -> PhotosScreen(state, edit = false)
                AppScreen.GalleryEdit -> PhotosScreen(state, edit = true)
                AppScreen.Home -> HomeScreen(state)
                AppScreen.AgentProfile -> AgentProfileScreen(state)
                AppScreen.Chat -> ChatScreen(state)
                AppScreen.Room -> RoomScreen(state)
            }
        }
    }
}

/** A scrolling screen with its title, an optional onboarding step, and the busy and message line. */
@Composable
internal fun ScreenColumn(s: RallelioState, title: String, step: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    // The scroll wraps the whole column, so long forms scroll together with their title and status
    // line.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // The step line reads as the given step out of ONBOARDING_STEPS.
        step?.let { Text(stringResource(R.string.step_progress, it, ONBOARDING_STEPS)) }
        content()
        // The status line always comes after the screen's content.
        StatusLine(s)
    }
}

/**
 * PhotosScreen passes step 6, which makes the photos screen the last of these steps.
 */
private const val ONBOARDING_STEPS = 6

@Composable
internal fun StatusLine(s: RallelioState) {
    if (s.busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (s.message.value.isNotBlank()) Text(s.message.value, color = MaterialTheme.colorScheme.secondary)
}

@Composable
internal fun Field(value: String, label: Int, secret: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) },
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

@Composable
internal fun Choice(selected: Boolean, label: String, onSelect: () -> Unit) =
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        // The radio button has no click handler of its own; the selectable row takes the click, so
        // the whole row is the touch target.
        RadioButton(selected, null)
        Text(label)
    }

@Composable
internal fun CheckRow(checked: Boolean, label: String, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        // As with Choice, the toggleable row handles the click, and the checkbox only shows the
        // state.
        Checkbox(checked, null)
        Text(label)
    }

@Composable
internal fun SwitchRow(checked: Boolean, label: Int, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the switch to the row's end.
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked, null)
    }

/** public, contacts or private. */
@Composable
internal fun VisibilityChoice(value: String, onSelect: (String) -> Unit) = Row {
    // The options are matched to value by exact string, so any other value leaves no option
    // selected.
    listOf("public" to R.string.visibility_public, "contacts" to R.string.visibility_contacts, "private" to R.string.visibility_private)
        .forEach { (option, label) ->
            Row(Modifier.weight(1f).selectable(value == option) { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(value == option, null)
                Text(stringResource(label))
            }
        }
}

@Composable
internal fun Picture(bitmap: Bitmap?, description: String?, size: Dp) {
    // A null bitmap draws nothing and takes no space; Crop fills the square and cuts off whatever
    // overflows.
    bitmap?.let { Image(it.asImageBitmap(), description, Modifier.size(size), contentScale = ContentScale.Crop) }
}

@Composable
internal fun BackButton(onBack: () -> Unit) = TextButton(onBack) { Text(stringResource(R.string.back)) }
