/*
 * Draws the signed-in part of the app: a scaffold with a bottom bar over five tabs, plus the agent
 * profile, chat and room screens opened from those tabs. Every composable reads and writes the
 * shared RallelioState passed as s. Taps navigate by changing s.screen or s.destination, and they
 * start network work through s.launch, with blocking calls moved to Dispatchers.IO. Results are
 * written back into s's holders, which recomposes whatever reads them.
 */
package com.rallelio.staging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun HomeScreen(s: RallelioState) {
    val destination = s.destination.value
    // Runs on first composition and again each time the selected tab changes, starting the loader
    // for that tab's data.
    LaunchedEffect(destination) {
        s.launch { SelectedDestinationLoader(destination, s.api, s.token, s.conversations, s.wallPosts, s.rooms, s.context, s.message).run() }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                for (item in MainDestination.entries) {
                    // This when is exhaustive over MainDestination, so a new entry needs a branch
                    // here and another in the tab switch below.
                    val (icon, label) = when (item) {
                        MainDestination.Discover -> Icons.Filled.Home to "Descubrir"
                        MainDestination.Wall -> Icons.Filled.List to "Muro"
                        MainDestination.Rooms -> Icons.Filled.Place to "Salas"
                        MainDestination.Chats -> Icons.Filled.Email to "Chats"
                        MainDestination.Profile -> Icons.Filled.Person to stringResource(R.string.profile_title)
                    }
                    // A tap only sets s.destination. The recomposition that follows moves the
                    // selection, swaps the tab content and retriggers the loader effect above.
                    NavigationBarItem(item == destination, { s.destination.value = item }, { Icon(icon, null) }, label = { Text(label) })
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.home_title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                IconButton({
                    s.launch {
                        // The refresh button is disabled while s.busy is true.
                        rallelioRootRefresh(s.busy, s.message, s.api, s.token, s.agents, s.conversations, s.wallPosts, s.rooms, s.agentBitmaps, s.screen, s.context)
                    }
                }, enabled = !s.busy.value) { Icon(Icons.Filled.Refresh, "Actualizar") }
            }
            Text(stringResource(R.string.home_intro))
            StatusLine(s)
            // Only the selected tab's content is composed, below the shared title, intro and
            // status line.
            when (destination) {
                MainDestination.Discover -> DiscoverTab(s)
                MainDestination.Wall -> WallTab(s)
                MainDestination.Rooms -> RoomsTab(s)
                MainDestination.Chats -> ChatsTab(s)
                MainDestination.Profile -> ProfileTab(s)
            }
        }
    }
}

/**
 * Shows a name, followed by an AI chip when isAi is true; clicking the chip does nothing.
 */
@Composable
private fun NameLine(name: String, isAi: Boolean) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(name, Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleMedium)
    if (isAi) AssistChip({}, { Text(stringResource(R.string.ai_badge)) })
}

@Composable
private fun DiscoverTab(s: RallelioState) {
    Text(stringResource(R.string.ai_notice))
    if (s.agents.value.isEmpty()) Text(stringResource(R.string.no_agents))
    for (agent in s.agents.value) {
        // activeAgent is set before the screen switch because AgentProfileScreen draws nothing
        // while it is null.
        Card(Modifier.fillMaxWidth().clickable { s.activeAgent.value = agent; s.screen.value = AppScreen.AgentProfile }) {
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The avatar bitmap is looked up in agentBitmaps by path. Picture gets null when
                // the agent has no avatar or when its picture isn't in the map.
                Picture(agent.avatarPath?.let { s.agentBitmaps[it] }, agent.displayName, 64.dp)
                Column {
                    NameLine(agent.displayName, agent.isAi)
                    Text("${agent.fictionalAge} · ${agent.city}")
                    Text(agent.profession)
                    Text(agent.shortBio)
                }
            }
        }
    }
}

@Composable
internal fun AgentProfileScreen(s: RallelioState) {
    val agent = s.activeAgent.value ?: return
    // Sends the decision, then reloads the agent list so the chips reflect the server's answer.
    // The agent is swapped for its fresh copy by id, or kept as it was if it is no longer listed.
    // A failed reload, including one caused by a null token, leaves both holders unchanged and
    // shows no message.
    fun decide(action: String) = s.launch {
        AgentDecisionSender(s.api, agent, action, s.token, s.context, s.message).run()
        runCatching { withContext(Dispatchers.IO) { fetchAgents(s.api, s.token.value!!) } }.onSuccess { agents ->
            s.agents.value = agents
            s.activeAgent.value = agents.firstOrNull { it.id == agent.id } ?: agent
        }
    }
    ScreenColumn(s, agent.displayName) {
        BackButton { s.screen.value = AppScreen.Home }
        Picture(agent.avatarPath?.let { s.agentBitmaps[it] }, agent.displayName, 160.dp)
        NameLine("@${agent.alias}${if (agent.online) " ●" else ""}", agent.isAi)
        Text("${agent.fictionalAge} · ${agent.city}, ${agent.country} · ${agent.timezone}")
        // Each inner list becomes one text line: blanks are dropped and the rest are joined with "
        // · ". For example, profession "Chef" with a blank detail shows "Chef", and an all-blank
        // group shows nothing.
        for (line in listOf(
            listOf(agent.profession, agent.occupationDetail), listOf(agent.education), listOf(agent.shortBio),
            listOf(agent.biography), listOf(agent.religion), agent.interests,
            listOf(agent.smokingStatus, agent.drinkingStatus, agent.parentStatus, agent.childrenIntention),
            listOf(agent.petsStatus, agent.petsDetail, agent.bodyType),
        )) {
            line.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · ")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (path in agent.galleryPaths) Picture(s.agentBitmaps[path], stringResource(R.string.gallery_photo), 96.dp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected chip follows agent.decision, which changes only after the send and
            // reload in decide.
            FilterChip(agent.decision == "like", { decide("like") }, { Text("Me gusta") }, leadingIcon = { Icon(Icons.Filled.Favorite, null) })
            FilterChip(agent.decision == "pass", { decide("pass") }, { Text("Pasar") }, leadingIcon = { Icon(Icons.Filled.Close, null) })
        }
        if (agent.isAi) Text(stringResource(R.string.ai_chat_notice))
        Text(stringResource(R.string.safety_body))
        Button({
            s.launch {
                s.busy.value = true
                // On success the conversation id, title and thread are stored before the screen
                // switch, so ChatScreen has them when it first composes. busy is held for the
                // whole call.
                runCatching { withContext(Dispatchers.IO) { openAgentChat(s.api, agent, s.token) } }
                    .onSuccess { (id, thread) ->
                        s.conversationId.value = id
                        s.chatTitle.value = agent.displayName
                        s.chatMessages.value = thread
                        s.screen.value = AppScreen.Chat
                    }
                    .onFailure { s.message.value = it.userMessage(s.context) }
                s.busy.value = false
            }
        }, enabled = !s.busy.value) { Text(stringResource(R.string.talk_now)) }
    }
}

@Composable
private fun ChatsTab(s: RallelioState) {
    for (chat in s.conversations.value) {
        Card(Modifier.fillMaxWidth().clickable {
            s.launch {
                // The id is set before the fetch because fetchMessages takes the s.conversationId
                // holder rather than its value. On failure the id and title stay changed while the
                // screen stays on Home.
                s.conversationId.value = chat.id
                s.chatTitle.value = chat.displayName
                runCatching { withContext(Dispatchers.IO) { fetchMessages(s.api, s.token, s.conversationId) } }
                    .onSuccess { s.chatMessages.value = it; s.screen.value = AppScreen.Chat }
                    .onFailure { s.message.value = it.userMessage(s.context) }
            }
        }) {
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Picture(chat.avatarPath?.let { s.agentBitmaps[it] }, chat.displayName, 48.dp)
                Column {
                    NameLine(chat.displayName, chat.isAi)
                    chat.lastMessage?.let { Text(it) }
                }
            }
        }
    }
}

@Composable
internal fun ChatScreen(s: RallelioState) {
    val owner = LocalLifecycleOwner.current
    // Each resume renews the session and reloads the open conversation.
    DisposableEffect(owner) {
        // Adding an observer to an owner that is already resumed delivers ON_RESUME to it, so
        // opening this screen also triggers a reload at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                s.launch {
                    // A null conversationId throws inside runCatching and surfaces as a message.
                    // On success the renewed access token replaces s.token before the thread is
                    // shown.
                    runCatching { withContext(Dispatchers.IO) { renewAndLoadMessages(s.api, s.conversationId.value!!) } }
                        .onSuccess { (session, thread) -> s.token.value = session.accessToken; s.chatMessages.value = thread }
                        .onFailure { s.message.value = it.userMessage(s.context) }
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        // The effect is keyed on owner, so a new owner ends this effect and starts a fresh one
        // with a new observer.
        ObserverDisposable(owner, observer)
    }
    var draft by remember { mutableStateOf("") }
    ScreenColumn(s, s.chatTitle.value) {
        BackButton { s.screen.value = AppScreen.Home }
        Text(stringResource(R.string.ai_chat_notice))
        for (line in s.chatMessages.value) {
            // Only senderType "user" counts as the user's own message. Those lines sit at the end
            // in primaryContainer; every other sender sits at the start in surfaceVariant.
            val mine = line.senderType == "user"
            Surface(
                Modifier.align(if (mine) Alignment.End else Alignment.Start),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.medium,
            ) { Text(line.body, Modifier.padding(8.dp)) }
        }
        // The ellipsis shows while the pending-reply counter is above zero.
        if (s.pendingChatReplies.intValue > 0) Text("…")
        Field(draft, R.string.message_label) { draft = it }
        Button({
            // The text is captured and the field cleared before the launch, so the field empties
            // at once and later typing can't change what is sent.
            val body = draft
            draft = ""
            s.launch { sendChatMessage(body, s.pendingChatReplies, s.message, s.chatMessages, s.context, s.api, s.token, s.conversationId) }
        }, enabled = draft.isNotBlank()) { Text(stringResource(R.string.send_message)) }
    }
}

@Composable
private fun WallTab(s: RallelioState) {
    for (post in s.wallPosts.value) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp)) {
                NameLine(post.author.displayName, post.author.isAi)
                post.city?.let { Text(it) }
                Text(post.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The toggle's new checked value is ignored and the post itself is passed. The
                    // heart and the count change only when the reloaded wall replaces post.
                    IconToggleButton(post.likedByMe, { s.launch { reactToPostAndReloadWall(s.api, post, s.token, s.wallPosts, s.context, s.message) } }) {
                        Icon(if (post.likedByMe) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Me gusta")
                    }
                    Text("${post.likes}")
                    Icon(Icons.Filled.Create, null, Modifier.padding(start = 16.dp, end = 4.dp))
                    Text("${post.commentCount}")
                    IconButton({ s.launch { sharePostAndReloadWall(s.api, post, s.token, s.wallPosts, s.message, s.context) } }) {
                        Icon(Icons.Filled.Share, "Compartir")
                    }
                    Text("${post.shareCount}")
                }
                // The draft is keyed by post.id, so if a reload brings a different post to this
                // position, its comment starts empty instead of inheriting the previous post's
                // text.
                var comment by remember(post.id) { mutableStateOf("") }
                Field(comment, R.string.message_label) { comment = it }
                Button({
                    val body = comment
                    comment = ""
                    s.launch { commentOnPostAndReloadWall(s.api, post, body, s.token, s.wallPosts, s.context, s.message) }
                }, enabled = comment.isNotBlank()) { Text(stringResource(R.string.send_message)) }
            }
        }
    }
}

@Composable
private fun RoomsTab(s: RallelioState) {
    for (room in s.rooms.value) {
        Card(Modifier.fillMaxWidth().clickable {
            // OpenRoomTask is built with the holders it is given and then invoked as a function.
            s.launch { OpenRoomTask(s.api, room, s.token, s.activeRoom, s.roomMessages, s.screen, s.context, s.message)() }
        }) {
            Column(Modifier.padding(8.dp)) {
                Text(room.title, style = MaterialTheme.typography.titleMedium)
                Text(room.description)
                // listOfNotNull drops a missing city or topic, so a room with neither shows an
                // empty line.
                Text(listOfNotNull(room.city, room.topic).joinToString(" · "))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Person, null)
                    Text("${room.participantCount}")
                }
            }
        }
    }
}

@Composable
internal fun RoomScreen(s: RallelioState) {
    // Without an active room the screen draws nothing.
    val room = s.activeRoom.value ?: return
    var draft by remember { mutableStateOf("") }
    ScreenColumn(s, room.title) {
        BackButton { s.screen.value = AppScreen.Home }
        Text(room.description)
        for (line in s.roomMessages.value) {
            NameLine(line.author.displayName, line.author.isAi)
            Text(line.body)
        }
        Field(draft, R.string.message_label) { draft = it }
        Button({
            val body = draft
            draft = ""
            // Uses the same capture-then-clear order as the chat send before SendRoomMessageTask
            // runs.
            s.launch { SendRoomMessageTask(s.api, body, s.token, s.activeRoom, s.roomMessages, s.context, s.message)() }
        }, enabled = draft.isNotBlank()) { Text(stringResource(R.string.send_message)) }
    }
}

@Composable
private fun ProfileTab(s: RallelioState) {
    @Composable
    fun Part(screen: AppScreen, label: Int, content: @Composable () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { content() }
        IconButton({ s.message.value = ""; s.screen.value = screen }) { Icon(Icons.Filled.Edit, stringResource(label)) }
    }
    val profile = s.myProfile.value
    // The first photo flagged as primary is shown; if none is flagged, Picture gets null.
    val primary = s.photos.value.firstOrNull { it.isPrimary }
    Part(AppScreen.GalleryEdit, R.string.photos_title) {
        Picture(primary?.let { s.photoBitmaps[it.contentPath] }, stringResource(R.string.primary_photo), 120.dp)
    }
    Part(AppScreen.ProfileEdit, R.string.profile_title) {
        profile?.let {
            Text(it.alias, style = MaterialTheme.typography.titleLarge)
            Text("${stringResource(R.string.birth_date)}: ${it.birthDate}")
            Text("${stringResource(R.string.city)}: ${it.city}")
            Text(it.bio)
            // A religion line appears only when religionCode matches one of religionOptions; a
            // null or unknown code shows nothing.
            s.religionOptions.value.firstOrNull { option -> option.code == it.religionCode }?.let { option -> Text(option.label) }
        }
    }
    Part(AppScreen.InterestsEdit, R.string.interests_title) {
        // Labels follow the order of interestOptions, and selected slugs with no matching option
        // are skipped.
        Text(s.interestOptions.value.filter { it.slug in s.selectedInterests.value }.joinToString(" · ") { it.label })
    }
    val preferences = s.myPreferences.value
    Part(AppScreen.PreferencesEdit, R.string.preferences_title) {
        // Only wishes set to true are listed, joined with " · ". With friendship and dating on,
        // two labels show; with all four off, the line is empty.
        Text(
            listOf(
                R.string.friendship to preferences.wantsFriendship, R.string.conversation to preferences.wantsConversation,
                R.string.dating to preferences.wantsDating, R.string.community to preferences.wantsCommunity,
            ).filter { it.second }.map { stringResource(it.first) }.joinToString(" · "),
        )
    }
    // s.logout is passed directly as the click handler.
    Button(s.logout) { Text(stringResource(R.string.logout)) }
}
