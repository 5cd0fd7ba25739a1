/*
 * Holds the onboarding screens shown as steps 1 to 5: market, legal documents, profile, interests
 * and preferences. The last three also serve the Profile tab. With edit set, they drop the step
 * number and add a back button, and their save call also receives s.destination. Those three keep
 * their form in remembered local state seeded from s and hand it on only when the save button is
 * pressed.
 */
package com.rallelio.staging

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun MarketScreen(s: RallelioState) = ScreenColumn(s, stringResource(R.string.market_title), step = 1) {
    Text(stringResource(R.string.market_intro))
    // Only countries with launchEnabled are offered, and within them only locales with
    // registrationEnabled. A row counts as chosen only when both its country code and its locale
    // match the current pair.
    for (country in s.countries.value.filter { it.launchEnabled }) {
        Text(country.name, style = MaterialTheme.typography.titleMedium)
        for (option in country.locales.filter { it.registrationEnabled }) {
            Choice(s.countryCode.value == country.countryCode && s.locale.value == option.locale, option.displayName) {
                // One tap sets the country and the locale together, so a tap never mixes one
                // country with another country's locale.
                s.countryCode.value = country.countryCode
                s.locale.value = option.locale
            }
        }
    }
    // Continue stays off until both values are non-blank. loadLegal is given the holders it works
    // with, among them legalDocuments, which LegalScreen reads.
    Button(
        onClick = { s.launch { loadLegal(s.busy, s.message, s.api, s.countryCode, s.locale, s.context, s.legalDocuments, s.interestOptions, s.screen) } },
        enabled = !s.busy.value && s.countryCode.value.isNotBlank() && s.locale.value.isNotBlank(),
    ) { Text(stringResource(R.string.continue_label)) }
}

@Composable
internal fun LegalScreen(s: RallelioState) {
    // Accepted document ids live only in this composition, so leaving the screen and returning to
    // it starts with nothing checked.
    val accepted = remember { mutableStateListOf<String>() }
    val documents = s.legalDocuments.value
    ScreenColumn(s, stringResource(R.string.legal_title), step = 2) {
        Text(stringResource(R.string.legal_intro))
        for (document in documents) {
            Text(document.title, style = MaterialTheme.typography.titleMedium)
            Text(document.body)
            CheckRow(document.id in accepted, stringResource(R.string.accept_document)) {
                if (it) accepted += document.id else accepted -= document.id
            }
        }
        // Continue needs every shown document to be checked. With an empty list, all() is true and
        // the button is enabled at once. The ids sent are those of every shown document.
        Button(
            onClick = { s.launch { acceptLegal(s.busy, s.message, s.api, documents.map { it.id }, s.token, s.screen, s.context) } },
            enabled = !s.busy.value && documents.all { it.id in accepted },
        ) { Text(stringResource(R.string.accept_continue)) }
    }
}

/** The profile form: onboarding saves with saveProfile, the Profile tab's edit with rallelioRootSaveProfile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProfileScreen(s: RallelioState, edit: Boolean) {
    // None of the remembers below has a key, so they take start's values once; a later change to
    // myProfile doesn't reset the fields while this screen stays composed. A missing profile
    // starts blank, with the current country code.
    val start = s.myProfile.value ?: ProfileDraft("", "", "", "", s.countryCode.value)
    var alias by remember { mutableStateOf(start.alias) }
    var birthDate by remember { mutableStateOf(start.birthDate) }
    var bio by remember { mutableStateOf(start.bio) }
    var religion by remember { mutableStateOf(start.religionCode) }
    val city = remember { mutableStateOf(start.city) }
    // Saving requires this flag. It starts true only for an existing non-blank city, and this
    // screen sets it true when a suggestion or a detected city is taken.
    val citySelected = remember { mutableStateOf(start.city.isNotBlank()) }
    val suggestions = remember { mutableStateOf(emptyList<CityOption>()) }
    // Remembered once and given to the city field as its change handler, together with the city,
    // flag and suggestion holders it works on.
    val search = remember { CitySearchReference(s.scope, city, citySelected, suggestions, s.api, s.countryCode) }
    var picking by remember { mutableStateOf(false) }
    // Starts true when editing, where the adult checkbox isn't shown, so that check can't block an
    // edit save.
    var adult by remember { mutableStateOf(edit) }
    var detecting by remember { mutableStateOf(false) }
    // When permission is granted, the detected place name is looked up in the current country and
    // only the first match is taken: it fills the city, marks it selected and clears the
    // suggestions. With no match, the field stays as typed. Either outcome sets a message, and
    // detecting disables the button in the meantime.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            s.message.value = s.text(R.string.location_permission_denied)
        } else {
            s.launch {
                detecting = true
                val found = detectCityName(s.context)?.let { name ->
                    withContext(Dispatchers.IO) { lookupCity(s.api, name, s.countryCode) }.firstOrNull()
                }
                found?.let { city.value = it.name; citySelected.value = true; suggestions.value = emptyList() }
                s.message.value = s.text(if (found != null) R.string.city_detected else R.string.city_detection_failed)
                detecting = false
            }
        }
    }
    // step is null while editing, so no step number is passed.
    ScreenColumn(s, stringResource(R.string.profile_title), step = if (edit) null else 3) {
        Field(alias, R.string.alias) { alias = it }
        Text("${stringResource(R.string.birth_date)}: $birthDate")
        OutlinedButton({ picking = true }) { Text(stringResource(R.string.select_birth_date)) }
        Field(city.value, R.string.city, onChange = search)
        for (option in suggestions.value) {
            TextButton({ city.value = option.name; citySelected.value = true; suggestions.value = emptyList() }) {
                Text(listOfNotNull(option.name, option.subdivision).joinToString(", "))
            }
        }
        Text(stringResource(R.string.location_explanation))
        OutlinedButton({ locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, enabled = !detecting) {
            Text(stringResource(if (detecting) R.string.detecting_city else R.string.detect_city))
        }
        Field(bio, R.string.bio) { bio = it }
        for (option in s.religionOptions.value) Choice(religion == option.code, option.label) { religion = option.code }
        if (!edit) CheckRow(adult, stringResource(R.string.adult_confirm)) { adult = it }
        // Copying start keeps the profile fields this form doesn't edit, while the country code
        // comes from the current state rather than from start. Save needs the adult check, an
        // alias, a birth date and a city taken from a suggestion or from detection.
        Button(
            onClick = {
                val draft = start.copy(
                    alias = alias, birthDate = birthDate, city = city.value, bio = bio,
                    countryCode = s.countryCode.value, religionCode = religion,
                )
                s.launch {
                    if (edit) {
                        rallelioRootSaveProfile(s.busy, s.message, s.api, draft, s.token, s.myProfile, s.destination, s.screen, s.context)
                    } else {
                        saveProfile(s.busy, s.message, s.api, draft, s.token, s.myProfile, s.countryCode, s.screen, s.context)
                    }
                }
            },
            enabled = !s.busy.value && adult && alias.isNotBlank() && birthDate.isNotBlank() && citySelected.value,
        ) { Text(stringResource(R.string.save_continue)) }
        if (edit) BackButton { s.screen.value = AppScreen.Home }
    }
    if (picking) {
        // The picker state is created inside the if, so each opening starts fresh in input mode.
        val picker = rememberDatePickerState(initialDisplayMode = DisplayMode.Input)
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton({
                    // The picker's millis mark UTC midnight of the chosen day, so reading them at
                    // UTC keeps that day: picking 17 May 1990 stores "1990-05-17". A local zone
                    // west of UTC would give the day before. Dismissing the dialog, or confirming
                    // with no selection, keeps birthDate unchanged.
                    picker.selectedDateMillis?.let { birthDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
                    picking = false
                }) { Text(stringResource(R.string.continue_label)) }
            },
            dismissButton = { TextButton({ picking = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(picker) }
    }
}

@Composable
internal fun InterestsScreen(s: RallelioState, edit: Boolean) {
    // chosen is an immutable set of slugs; adding or removing one builds a new set, and assigning
    // that new set is what triggers recomposition.
    var chosen by remember { mutableStateOf(s.selectedInterests.value) }
    ScreenColumn(s, stringResource(R.string.interests_title), step = if (edit) null else 4) {
        Text(stringResource(R.string.interests_intro))
        for (option in s.interestOptions.value) {
            CheckRow(option.slug in chosen, option.label) { chosen = if (it) chosen + option.slug else chosen - option.slug }
        }
        // Save stays disabled until at least one interest is chosen, and the set is captured
        // before the launch.
        Button(
            onClick = {
                val selected = chosen
                s.launch {
                    if (edit) {
                        saveInterests(s.busy, s.message, s.api, selected, s.token, s.selectedInterests, s.destination, s.screen, s.context)
                    } else {
                        // The onboarding path saves inline: busy is held and the message cleared
                        // during the call, and only on success is the set stored and Preferences
                        // opened.
                        s.busy.value = true
                        s.message.value = ""
                        runCatching { withContext(Dispatchers.IO) { rallelioRootUpdateInterests(s.api, selected, s.token) } }
                            .onSuccess { s.selectedInterests.value = selected; s.screen.value = AppScreen.Preferences }
                            .onFailure { s.message.value = it.userMessage(s.context) }
                        s.busy.value = false
                    }
                }
            },
            enabled = !s.busy.value && chosen.isNotEmpty(),
        ) { Text(stringResource(R.string.save_continue)) }
        if (edit) BackButton { s.screen.value = AppScreen.Home }
    }
}

@Composable
internal fun PreferencesScreen(s: RallelioState, edit: Boolean) {
    // Each switch or choice replaces draft with a modified copy, so s.myPreferences isn't written
    // while the form is being changed.
    var draft by remember { mutableStateOf(s.myPreferences.value) }
    ScreenColumn(s, stringResource(R.string.preferences_title), step = if (edit) null else 5) {
        Text(stringResource(R.string.relationships), style = MaterialTheme.typography.titleMedium)
        SwitchRow(draft.wantsFriendship, R.string.friendship) { draft = draft.copy(wantsFriendship = it) }
        SwitchRow(draft.wantsConversation, R.string.conversation) { draft = draft.copy(wantsConversation = it) }
        SwitchRow(draft.wantsDating, R.string.dating) { draft = draft.copy(wantsDating = it) }
        SwitchRow(draft.wantsCommunity, R.string.community) { draft = draft.copy(wantsCommunity = it) }
        Text(stringResource(R.string.messages_privacy), style = MaterialTheme.typography.titleMedium)
        VisibilityChoice(draft.messagesFrom) { draft = draft.copy(messagesFrom = it) }
        Text(stringResource(R.string.privacy_default), style = MaterialTheme.typography.titleMedium)
        VisibilityChoice(draft.profileVisibility) { draft = draft.copy(profileVisibility = it) }
        Text(stringResource(R.string.photos_privacy_title), style = MaterialTheme.typography.titleMedium)
        VisibilityChoice(draft.photoVisibility) { draft = draft.copy(photoVisibility = it) }
        Text("Visibilidad de la religión", style = MaterialTheme.typography.titleMedium)
        VisibilityChoice(draft.religionVisibility) { draft = draft.copy(religionVisibility = it) }
        Text(stringResource(R.string.ai_permissions), style = MaterialTheme.typography.titleMedium)
        SwitchRow(draft.memoryEnabled, R.string.memory_permission) { draft = draft.copy(memoryEnabled = it) }
        SwitchRow(draft.remindersEnabled, R.string.reminders_permission) { draft = draft.copy(remindersEnabled = it) }
        SwitchRow(draft.initiativeEnabled, R.string.initiative_permission) { draft = draft.copy(initiativeEnabled = it) }
        Text(stringResource(R.string.marketing_off))
        // The draft is captured before the launch, so the coroutine saves what was on screen at
        // the moment of the tap.
        Button(
            onClick = {
                val saved = draft
                s.launch {
                    // Both paths call savePreferences; the edit path also passes s.destination.
                    if (edit) {
                        savePreferences(s.busy, s.message, s.api, saved, s.token, s.countryCode, s.locale, s.myPreferences, s.destination, s.screen, s.context)
                    } else {
                        savePreferences(s.busy, s.message, s.api, saved, s.token, s.countryCode, s.locale, s.myPreferences, s.screen, s.context)
                    }
                }
            },
            enabled = !s.busy.value,
        ) { Text(stringResource(R.string.save_continue)) }
        if (edit) BackButton { s.screen.value = AppScreen.Home }
    }
}
