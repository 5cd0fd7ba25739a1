/*
 * Wraps a JSON-over-HTTP backend for an Android client, covering sign-in, onboarding, discovery,
 * chat, the social wall and rooms, and profile photos. Public methods build a path and an optional
 * JSONObject body, and pass them through requestObject or requestArray into requestRawAttempt. The
 * JSON reply is then mapped into model objects, and any non-2xx status becomes ApiException. The
 * optional SecureSessionStore is shared state: once bound, its access token replaces a caller's
 * token, and a 401 on a tokened request triggers one renewal and a single retry. uploadPhoto and
 * photoBytes open their own connections and skip that retry.
 */
package com.rallelio.staging

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is joined to each path by plain string concatenation, so a base ending in "/" would put
 * "//" before every path.
 */
class RallelioApi(private val baseUrl: String) {
    /**
     * Null until bindSessionStore runs; while null, requests use the caller's token as given and a
     * 401 is never renewed, because renewStoredSession then throws and refreshSession reports
     * false.
     */
    private var sessionStore: SecureSessionStore? = null

    /**
     * Binding replaces any earlier store; each request reads whichever store is bound when it
     * starts.
     */
    fun bindSessionStore(store: SecureSessionStore) {
        sessionStore = store
    }

    /**
     * Sends two anonymous GETs and discards their bodies, so its only effect is to throw if either
     * answers non-2xx; the config request is never sent when the readiness one fails.
     */
    fun bootstrap() {
        requestObject("GET", "/api/v1/health/ready")
        requestObject("GET", "/api/v1/auth/config")
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, and deviceName is fixed to
     * "Android". The reply goes through authResult, so a reply without a session still yields an
     * AuthResult with null tokens.
     */
    fun passwordRegister(email: String, password: String, installationId: String, inviteCode: String?): AuthResult {
        val body = JSONObject()
            .put("email", email.trim()).put("password", password)
            .put("deviceInstallationId", installationId).put("deviceName", "Android")
        // A null, empty or whitespace-only invite code leaves the key out; otherwise the trimmed
        // value is sent, e.g. " AB12 " becomes "AB12".
        inviteCode?.takeIf { it.isNotBlank() }?.let { body.put("inviteCode", it.trim()) }
        return authResult(requestObject("POST", "/api/v1/auth/password/register", body))
    }

    /**
     * Same body as registration minus the invite code; this method does not write the returned
     * tokens to the session store.
     */
    fun passwordSignIn(email: String, password: String, installationId: String): AuthResult =
        authResult(
            requestObject(
                "POST",
                "/api/v1/auth/password",
                JSONObject().put("email", email.trim())
                    .put("password", password)
                    .put("deviceInstallationId", installationId)
                    .put("deviceName", "Android"),
            ),
        )

    /**
     * Sent with no bearer token, so a 401 here is thrown straight back instead of starting another
     * refresh. Both tokens must be in the reply, since getString throws JSONException for a
     * missing key.
     */
    fun refresh(refreshToken: String): SessionResult =
        requestObject("POST", "/api/v1/auth/refresh", JSONObject().put("refreshToken", refreshToken))
            .let { SessionResult(it.getString("accessToken"), it.getString("refreshToken")) }

    /**
     * Exchanges the stored refresh token and saves the new pair before returning, so later
     * requests read the new access token from the store. Synchronizing on this instance makes
     * concurrent renewals run one at a time; refreshSession holds the same monitor, and JVM
     * monitors are reentrant, so its nested call does not block.
     */
    @Synchronized
    fun renewStoredSession(): SessionResult {
        val store = sessionStore ?: error("No hay almacén de sesión")
        // A missing refresh token is reported as a 401 ApiException, the same status an expired
        // session gives.
        val currentRefresh = store.refreshToken()
            ?: throw ApiException(401, "La sesión requiere iniciar de nuevo")
        val renewed = refresh(currentRefresh)
        // Reached only if refresh succeeded; when it throws, the stored pair is left unchanged.
        store.save(renewed.accessToken, renewed.refreshToken)
        return renewed
    }

    /**
     * Every country and nested locale must carry each read key with the expected type, or the
     * whole call fails with JSONException rather than skipping that entry.
     */
    fun regions(locale: String): List<MarketCountry> =
        requestArray("GET", "/api/v1/onboarding/regions?locale=${encode(locale)}").objects().map { item ->
            MarketCountry(
                countryCode = item.getString("countryCode"),
                name = item.getString("name"),
                launchEnabled = item.getBoolean("launchEnabled"),
                locales = item.getJSONArray("locales").objects().map {
                    MarketLocale(
                        it.getString("locale"),
                        it.getString("displayName"),
                        it.getBoolean("registrationEnabled"),
                    )
                },
            )
        }

    /**
     * Both query values are URL-encoded, and all six fields are required for every document.
     */
    fun legal(countryCode: String, locale: String): List<LegalDocument> =
        requestArray(
            "GET",
            "/api/v1/onboarding/legal/current?countryCode=${encode(countryCode)}&locale=${encode(locale)}",
        ).objects().map {
            LegalDocument(
                it.getString("id"),
                it.getString("type"),
                it.getString("title"),
                it.getString("bodyMarkdown"),
                it.getString("locale"),
                it.getString("countryCode"),
            )
        }

    fun interests(locale: String): List<InterestOption> =
        requestArray("GET", "/api/v1/onboarding/interests?locale=${encode(locale)}").objects().map {
            InterestOption(it.getString("slug"), it.getString("label"))
        }

    /**
     * The only onboarding list fetched without a locale parameter.
     */
    fun religions(): List<ReligionOption> =
        requestArray("GET", "/api/v1/onboarding/religions").objects().map {
            ReligionOption(it.getString("code"), it.getString("label"))
        }

    /**
     * An empty query is still sent as "q="; no filtering happens on the client.
     */
    fun cities(countryCode: String, query: String): List<CityOption> =
        requestArray(
            "GET",
            "/api/v1/onboarding/cities?countryCode=${encode(countryCode)}&q=${encode(query)}",
        ).objects().map {
            // A missing, JSON null or blank subdivision becomes null.
            CityOption(it.getString("id"), it.getString("name"), it.optText("subdivision"))
        }

    /**
     * Keys read with getString, getInt or getBoolean abort the whole list if absent, while
     * optString fields become "" and online becomes false when missing. avatarPath and decision
     * use isNull, so both a missing key and JSON null give Kotlin null. Missing interests or
     * galleryPaths arrays give empty lists, and strings() drops blank entries.
     */
    fun agents(accessToken: String): List<AgentPreview> =
        requestArray("GET", "/api/v1/discovery/agents", token = accessToken).objects().map { item ->
            AgentPreview(
                id = item.getString("id"),
                displayName = item.getString("displayName"),
                alias = item.getString("alias"),
                city = item.getString("city"),
                country = item.optString("country"),
                fictionalAge = item.getInt("fictionalAge"),
                profession = item.getString("profession"),
                shortBio = item.getString("shortBio"),
                biography = item.optString("biography"),
                education = item.optString("education"),
                occupationDetail = item.optString("occupationDetail"),
                religion = item.optString("religion"),
                interests = item.optJSONArray("interests")?.strings().orEmpty(),
                smokingStatus = item.optString("smokingStatus"),
                drinkingStatus = item.optString("drinkingStatus"),
                parentStatus = item.optString("parentStatus"),
                childrenIntention = item.optString("childrenIntention"),
                petsStatus = item.optString("petsStatus"),
                petsDetail = item.optString("petsDetail"),
                bodyType = item.optString("bodyType"),
                online = item.optBoolean("online"),
                isAi = item.getBoolean("isAi"),
                avatarPath = if (item.isNull("avatarPath")) null else item.getString("avatarPath"),
                galleryPaths = item.optJSONArray("galleryPaths")?.strings().orEmpty(),
                timezone = item.getString("timezone"),
                decision = if (item.isNull("decision")) null else item.getString("decision"),
            )
        }

    /**
     * The reply is parsed and discarded; only a non-2xx status surfaces, as ApiException.
     */
    fun decideAgent(accessToken: String, agentId: String, action: String) {
        requestObject(
            "POST",
            "/api/v1/discovery/agents/${encode(agentId)}/action",
            JSONObject().put("action", action),
            token = accessToken,
        )
    }

    fun conversations(accessToken: String): List<ConversationPreview> =
        requestArray("GET", "/api/v1/chat", token = accessToken).objects().map { item ->
            ConversationPreview(
                id = item.getString("id"),
                agentId = item.getString("agentId"),
                displayName = item.getString("displayName"),
                city = item.getString("city"),
                profession = item.getString("profession"),
                avatarPath = if (item.isNull("avatarPath")) null else item.getString("avatarPath"),
                isAi = item.getBoolean("isAi"),
                lastMessage = if (item.isNull("lastMessage")) null else item.getString("lastMessage"),
                lastSenderType = if (item.isNull("lastSenderType")) null else item.getString("lastSenderType"),
            )
        }

    /**
     * author is a required nested object, and getJSONObject throws if it is absent. Counts default
     * to 0 and likedByMe to false when missing.
     */
    fun wall(accessToken: String): List<WallPost> =
        requestArray("GET", "/api/v1/social/wall", token = accessToken).objects().map { item ->
            val author = item.getJSONObject("author")
            WallPost(
                id = item.getString("id"), body = item.getString("body"),
                city = if (item.isNull("city")) null else item.getString("city"), createdAt = item.getString("createdAt"),
                author = WallAuthor(
                    agentId = if (author.isNull("agentId")) null else author.getString("agentId"),
                    displayName = author.getString("displayName"),
                    alias = if (author.isNull("alias")) null else author.getString("alias"),
                    avatarPath = if (author.isNull("avatarPath")) null else author.getString("avatarPath"),
                    isAi = author.getBoolean("isAi"),
                ),
                likes = item.optInt("likes"), likedByMe = item.optBoolean("likedByMe"),
                commentCount = item.optInt("commentCount"), shareCount = item.optInt("shareCount"),
            )
        }

    /**
     * liked is the post's current state, so this toggles it: true sends DELETE to remove the like,
     * false sends POST to add one. Neither sends a body.
     */
    fun likePost(accessToken: String, postId: String, liked: Boolean) {
        requestObject(if (liked) "DELETE" else "POST", "/api/v1/social/wall/${encode(postId)}/like", token = accessToken)
    }

    /**
     * The token is passed positionally as requestObject's fourth parameter, and the comment text
     * is sent untrimmed.
     */
    fun commentPost(accessToken: String, postId: String, body: String) {
        requestObject(
            "POST", "/api/v1/social/wall/${encode(postId)}/comments",
            JSONObject().put("body", body), accessToken,
        )
    }

    /**
     * An empty JSONObject is still a non-null body, so "{}" is written with a JSON content type.
     */
    fun sharePost(accessToken: String, postId: String) {
        requestObject("POST", "/api/v1/social/wall/${encode(postId)}/shares", JSONObject(), accessToken)
    }

    /**
     * Room authors reuse WallAuthor, but alias is always null because it is not read from the
     * reply.
     */
    fun roomMessages(accessToken: String, roomId: String): List<RoomMessage> =
        requestArray("GET", "/api/v1/social/rooms/${encode(roomId)}/messages", token = accessToken).objects().map { item ->
            val author = item.getJSONObject("author")
            RoomMessage(
                item.getString("id"), item.getString("body"), item.getString("createdAt"),
                WallAuthor(if (author.isNull("agentId")) null else author.getString("agentId"), author.getString("displayName"), null, if (author.isNull("avatarPath")) null else author.getString("avatarPath"), author.getBoolean("isAi")),
            )
        }

    fun sendRoomMessage(accessToken: String, roomId: String, body: String) {
        requestObject("POST", "/api/v1/social/rooms/${encode(roomId)}/messages", JSONObject().put("body", body), accessToken)
    }

    fun rooms(accessToken: String): List<SocialRoom> =
        requestArray("GET", "/api/v1/social/rooms", token = accessToken).objects().map { item ->
            SocialRoom(
                item.getString("id"), item.getString("slug"), item.getString("title"),
                item.getString("description"), if (item.isNull("city")) null else item.getString("city"),
                item.getString("topic"), item.getString("status"), item.getInt("participantCount"),
            )
        }

    /**
     * Returns only the conversation id, which messages, sendMessage and chatJob take as
     * conversationId.
     */
    fun openChat(accessToken: String, agentId: String): String =
        requestObject("POST", "/api/v1/chat/agents/${encode(agentId)}", token = accessToken)
            .getString("id")

    fun messages(accessToken: String, conversationId: String): List<ChatMessage> =
        requestArray("GET", "/api/v1/chat/${encode(conversationId)}/messages", token = accessToken)
            .objects().map {
                ChatMessage(it.getString("id"), it.getString("senderType"), it.getString("body"))
            }

    /**
     * The body is trimmed before sending. The reply holds a job id, not the message; chatJob takes
     * that id to report the job's status.
     */
    fun sendMessage(accessToken: String, conversationId: String, body: String): QueuedMessage =
        requestObject(
            "POST",
            "/api/v1/chat/${encode(conversationId)}/messages",
            JSONObject().put("body", body.trim()),
            accessToken,
        ).let { QueuedMessage(it.getString("jobId")) }

    /**
     * A missing, JSON null or blank errorCode becomes null.
     */
    fun chatJob(accessToken: String, conversationId: String, jobId: String): ChatJob =
        requestObject(
            "GET",
            "/api/v1/chat/${encode(conversationId)}/jobs/${encode(jobId)}",
            token = accessToken,
        ).let { ChatJob(it.getString("status"), it.optText("errorCode")) }

    fun onboarding(accessToken: String): JSONObject =
        requestObject("GET", "/api/v1/onboarding/me", token = accessToken)

    /**
     * The ids become a JSON array in the given order; an empty list sends [].
     */
    fun acceptLegal(accessToken: String, ids: List<String>) {
        requestObject(
            "PUT",
            "/api/v1/onboarding/legal/acceptances",
            JSONObject().put("documentIds", JSONArray(ids)),
            token = accessToken,
        )
    }

    /**
     * The alias is trimmed and lowercased, so " ABC " becomes "abc"; birthDate, city and bio are
     * trimmed, and countryCode goes as given. adultConfirmed is always true in this request.
     */
    fun updateProfile(accessToken: String, draft: ProfileDraft) {
        val body = JSONObject()
            .put("alias", draft.alias.trim().lowercase())
            .put("birthDate", draft.birthDate.trim())
            .put("adultConfirmed", true)
            .put("city", draft.city.trim())
            .put("countryCode", draft.countryCode)
            .put("bio", draft.bio.trim())
        // Each optional field is added only when non-null, so null leaves the key out instead of
        // sending JSON null; petsDetail is the only one trimmed.
        draft.religionCode?.let { body.put("religionCode", it) }
        draft.smokingStatus?.let { body.put("smokingStatus", it) }
        draft.drinkingStatus?.let { body.put("drinkingStatus", it) }
        draft.parentStatus?.let { body.put("parentStatus", it) }
        draft.childrenIntention?.let { body.put("childrenIntention", it) }
        draft.petsStatus?.let { body.put("petsStatus", it) }
        draft.petsDetail?.let { body.put("petsDetail", it.trim()) }
        draft.bodyType?.let { body.put("bodyType", it) }
        requestObject("PUT", "/api/v1/profile/me", body, accessToken)
    }

    /**
     * The set becomes a JSON array in the set's iteration order.
     */
    fun updateInterests(accessToken: String, slugs: Set<String>) {
        requestObject(
            "PUT",
            "/api/v1/onboarding/interests",
            JSONObject().put("slugs", JSONArray(slugs.toList())),
            token = accessToken,
        )
    }

    /**
     * Every draft flag is sent on each call, and marketingEnabled is always false.
     */
    fun updatePreferences(accessToken: String, countryCode: String, locale: String, timezone: String, draft: PreferenceDraft) {
        requestObject(
            "PUT", "/api/v1/onboarding/preferences",
            JSONObject().put("countryCode", countryCode).put("locale", locale).put("timezone", timezone)
                .put("wantsFriendship", draft.wantsFriendship).put("wantsConversation", draft.wantsConversation)
                .put("wantsDating", draft.wantsDating).put("wantsCommunity", draft.wantsCommunity)
                .put("messagesFrom", draft.messagesFrom).put("profileVisibility", draft.profileVisibility)
                .put("photoDefaultVisibility", draft.photoVisibility)
                .put("agentMemoryEnabled", draft.memoryEnabled)
                .put("religionVisibility", draft.religionVisibility)
                .put("agentRemindersEnabled", draft.remindersEnabled)
                .put("agentInitiativeEnabled", draft.initiativeEnabled)
                .put("marketingEnabled", false),
            accessToken,
        )
    }

    fun completeOnboarding(accessToken: String) {
        requestObject("POST", "/api/v1/onboarding/complete", token = accessToken)
    }

    /**
     * Each photo must carry all six keys parsePhoto reads, or the whole list fails.
     */
    fun photos(accessToken: String): List<UserPhoto> =
        requestArray("GET", "/api/v1/media/photos", token = accessToken).parsePhotos()

    /**
     * Builds a multipart/form-data body by hand from three byte arrays: a part header, the raw
     * JPEG bytes and a closing delimiter.
     */
    fun uploadPhoto(accessToken: String, jpeg: ByteArray, visibility: String): UserPhoto {
        // UUID.toString gives 36 characters, so the boundary is 9 + 36 = 45 characters long.
        val boundary = "rallelio-${UUID.randomUUID()}"
        val prefix = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"profile.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        // The closing delimiter is CRLF, two dashes, the boundary, two dashes, CRLF: 2 + 2 + 45 +
        // 2 + 2 = 53 bytes.
        val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val connection = connection(
            "POST",
            "/api/v1/media/photos?visibility=${encode(visibility)}",
            sessionStore?.accessToken() ?: accessToken,
        )
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal the bytes written: a 200,000-byte JPEG with a prefix
            // of P bytes declares P + 200,053. Fixed-length mode also stops HttpURLConnection from
            // buffering the whole body before sending.
            connection.setFixedLengthStreamingMode(prefix.size + jpeg.size + suffix.size)
            connection.outputStream.use { output ->
                output.write(prefix); output.write(jpeg); output.write(suffix)
            }
            // This path bypasses requestRawAttempt. A bound store's access token replaces the one
            // passed in, but a 401 is not renewed.
            return parsePhoto(JSONObject(readResponse(connection)))
        } finally { connection.disconnect() }
    }

    /**
     * Returns the list as the server stores it after the reorder.
     */
    fun reorderPhotos(accessToken: String, photoIds: List<String>): List<UserPhoto> =
        requestArray(
            "PUT",
            "/api/v1/media/photos/order",
            JSONObject().put("photoIds", JSONArray(photoIds)),
            token = accessToken,
        ).parsePhotos()

    /**
     * Only non-null arguments are sent; calling with both null still sends "{}" with PUT.
     */
    fun updatePhoto(accessToken: String, photoId: String, visibility: String? = null, primary: Boolean? = null) {
        val body = JSONObject()
        visibility?.let { body.put("visibility", it) }
        primary?.let { body.put("isPrimary", it) }
        requestObject("PUT", "/api/v1/media/photos/${encode(photoId)}", body, accessToken)
    }

    /**
     * Calls requestRaw directly, so the reply is never parsed and may be empty or non-JSON.
     */
    fun deletePhoto(accessToken: String, photoId: String) {
        requestRaw("DELETE", "/api/v1/media/photos/${encode(photoId)}", token = accessToken)
    }

    /**
     * The whole image is read into memory as one array.
     */
    fun photoBytes(accessToken: String, path: String): ByteArray {
        val connection = connection("GET", path, sessionStore?.accessToken() ?: accessToken)
        try {
            // Like uploads, this prefers the bound store's token and is never retried after a 401.
            // The path is appended to baseUrl as-is, so it must start with "/".
            val status = connection.responseCode
            if (status !in 200..299) {
                // A null errorStream gives "", which errorMessage turns into its default text.
                val raw = connection.errorStream?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
                throw ApiException(status, errorMessage(raw))
            }
            return connection.inputStream.use { it.readBytes() }
        } finally { connection.disconnect() }
    }

    /**
     * access is required, and message is null when missing, JSON null or blank. Without a session
     * object both tokens are null, and a blank token string also becomes null.
     */
    private fun authResult(response: JSONObject): AuthResult {
        val session = response.optJSONObject("session")
        return AuthResult(
            access = response.getString("access"),
            message = response.optText("message"),
            accessToken = session?.optString("accessToken")?.ifBlank { null },
            refreshToken = session?.optString("refreshToken")?.ifBlank { null },
        )
    }

    private fun JSONArray.parsePhotos(): List<UserPhoto> = objects().map { parsePhoto(it) }

    private fun parsePhoto(item: JSONObject): UserPhoto = UserPhoto(
        id = item.getString("id"),
        sortOrder = item.getInt("sortOrder"),
        isPrimary = item.getBoolean("isPrimary"),
        visibility = item.getString("visibility"),
        moderationStatus = item.getString("moderationStatus"),
        contentPath = item.getString("contentPath"),
    )

    /**
     * A 2xx reply with a blank body becomes an empty JSONObject, so callers that ignore the result
     * work with bodiless replies; non-blank text that is not an object throws JSONException.
     */
    private fun requestObject(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        val raw = requestRaw(method, path, body, token)
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * Same blank-body handling as requestObject, giving an empty list for an empty reply.
     */
    private fun requestArray(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONArray {
        val raw = requestRaw(method, path, body, token)
        return if (raw.isBlank()) JSONArray() else JSONArray(raw)
    }

    private fun requestRaw(
        method: String, path: String, body: JSONObject? = null, token: String? = null,
    ): String = requestRawAttempt(method, path, body, token, allowRefresh = true)

    /**
     * On a 401 for a tokened call, renews the session and calls itself once more with allowRefresh
     * false, so a second 401 is thrown instead of looping. Trace: GET with a stale token gives
     * 401, refreshSession saves a new pair, the retry reads the new token from the store, and its
     * 200 body is returned.
     */
    private fun requestRawAttempt(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
        allowRefresh: Boolean,
    ): String {
        // A store token wins only when the caller supplied one; calls with a null token, such as
        // refresh and bootstrap, stay anonymous even with a store bound.
        val effectiveToken = token?.let { sessionStore?.accessToken() ?: it }
        val connection = connection(method, path, effectiveToken)
        try {
            // The body must be written before readResponse, because reading responseCode sends the
            // request; doOutput is set before outputStream is requested.
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(it.toString())
                }
            }
            return readResponse(connection)
        } catch (error: ApiException) {
            // The original error is rethrown if the status is not 401, the call is anonymous, the
            // retry was already used, or renewal failed. IOExceptions and timeouts are not
            // ApiException and are never retried.
            if (error.status != 401 || token == null || !allowRefresh || !refreshSession()) {
                throw error
            }
            // The same body is written again on the new connection; finally disconnects the first
            // connection only after this retry returns.
            return requestRawAttempt(method, path, body, token, allowRefresh = false)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Turns every failure of renewStoredSession, including a missing store or refresh token, into
     * false, after which the caller rethrows the original 401.
     */
    @Synchronized
    private fun refreshSession(): Boolean = runCatching { renewStoredSession() }.isSuccess

    /**
     * Only opens and configures the connection; nothing is sent until output or the response is
     * requested.
     */
    private fun connection(method: String, path: String, token: String?): HttpURLConnection {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // 10 s to connect and 25 s per read; going over either throws SocketTimeoutException, not
        // ApiException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 25_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Rallelio-Android/${BuildConfig.VERSION_NAME}")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        return connection
    }

    private fun readResponse(connection: HttpURLConnection): String {
        val status = connection.responseCode
        // Non-2xx bodies come from errorStream, which can be null; orEmpty then gives "".
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.let { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8 * 1024).use(BufferedReader::readText)
        }.orEmpty()
        if (status !in 200..299) throw ApiException(status, errorMessage(raw))
        return raw
    }

    /**
     * A string "message" is used as is, and an array is joined with " · ", so ["a","b"] gives "a ·
     * b". Any other type, a missing key, or text that is not JSON, such as "", gives the fixed
     * default.
     */
    private fun errorMessage(raw: String): String = runCatching {
        when (val message = JSONObject(raw).opt("message")) {
            is JSONArray -> (0 until message.length()).joinToString(" · ") { message.optString(it) }
            is String -> message
            else -> "La API rechazó la solicitud"
        }
    }.getOrDefault("La API rechazó la solicitud")

    /**
     * Form encoding turns spaces into "+" and "/" into "%2F", so an id containing a slash stays
     * within one path segment.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    /**
     * Throws JSONException if any element is not an object, which fails the whole list.
     */
    private fun JSONArray.objects(): List<JSONObject> = List(length()) { index -> getJSONObject(index) }

    /** A missing, JSON null or blank value becomes null; optString alone turns JSON null into "null". */
    private fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

    /**
     * Blank entries are dropped, so [" ", "a"] gives ["a"].
     */
    private fun JSONArray.strings(): List<String> =
        List(length()) { index -> optString(index) }.filter { it.isNotBlank() }
}
