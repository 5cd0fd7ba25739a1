// Stand-in for the app's API server (not the real server): an in-memory HTTP server that does the
// work of every endpoint RallelioApi calls. Used by tests and by the app's start command.
package com.rallelio.staging.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiStandIn {
  class Photo(val id: String, var sortOrder: Int, var isPrimary: Boolean, var visibility: String, var moderationStatus: String, val bytes: ByteArray)

  class Account(val email: String, val salt: String, val passwordHash: String, var approved: Boolean) {
    var countryCode: String? = null
    var locale: String? = null
    var legalAccepted = false
    var completed = false
    var profile: JSONObject? = null
    var preferences: JSONObject? = null
    val interests = mutableSetOf<String>()
    val photos = mutableListOf<Photo>()
    val decisions = mutableMapOf<String, String>()
  }

  private class Fail(val status: Int, message: String) : Exception(message)
  private class Agent(val id: String, val name: String, val city: String, val job: String, val available: Boolean, val info: JSONObject, val png: ByteArray)
  private class Chat(val id: String, val owner: String, val agent: Agent, val messages: MutableList<JSONObject> = mutableListOf())
  private class Job(val chat: Chat, val text: String, var status: String = "queued")
  private class Post(val id: String, val agent: Agent, val body: String, val createdAt: Instant) {
    val likes = mutableSetOf<String>()
    val comments = mutableListOf<Pair<String, String>>()
    var shares = 0
  }
  private class Room(val info: JSONObject, val participants: MutableSet<String> = mutableSetOf(), val messages: MutableList<JSONObject> = mutableListOf())

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val executor = Executors.newCachedThreadPool()
  val baseUrl = "http://127.0.0.1:${server.address.port}"

  private val accountMap = mutableMapOf<String, Account>()
  val accounts: Map<String, Account> get() = accountMap
  private val accessTokens = mutableMapOf<String, String>()
  private val refreshTokens = mutableMapOf<String, String>()
  private val chats = mutableListOf<Chat>()
  private val jobs = mutableMapOf<String, Job>()
  private var seq = 0

  private val visibilities = setOf("public", "contacts", "private")
  private val regions = listOf(
    region("ES", "España", true, Triple("es-ES", "Español (España)", true), Triple("ca-ES", "Català", false)),
    region("MX", "México", true, Triple("es-MX", "Español (México)", true)),
    region("PT", "Portugal", false, Triple("pt-PT", "Português", true)),
  )
  private val docs = legalSet("ES", "es-ES", 5) + legalSet("MX", "es-MX", 3)
  private val interests = options("slug", "musica:Música", "viajes:Viajes", "lectura:Lectura", "deporte:Deporte", "cine:Cine", "cocina:Cocina")
  private val religions = options("code", "ninguna:Ninguna", "catolica:Católica", "musulmana:Musulmana", "otra:Otra")
  private val cities = listOf(
    "ES:Madrid:Comunidad de Madrid", "ES:Barcelona:Cataluña", "ES:Valencia:Comunitat Valenciana", "ES:Sevilla:Andalucía", "ES:Málaga:Andalucía",
    "ES:Zaragoza:Aragón", "MX:Ciudad de México:Ciudad de México", "MX:Guadalajara:Jalisco", "MX:Monterrey:Nuevo León",
  ).map { it.split(":") }

  private val agents = listOf(
    agent("agent-lucia", "Lucía", "Madrid", 31, "Ilustradora", Color(0xE07A5F), true, "Lectura", "Viajes"),
    agent("agent-mateo", "Mateo", "Barcelona", 34, "Cocinero", Color(0x3F8FD2), true, "Cocina", "Deporte"),
    agent("agent-ines", "Inés", "Sevilla", 28, "Profesora de música", Color(0x5FAF6A), false, "Música"),
  )
  private val posts = listOf(
    "Esta tarde, ensayo de guitarra junto al Guadalquivir.", "Fideuá con mi abuela este domingo. ¿Algún consejo?",
    "He llenado un cuaderno dibujando el Retiro. ¿Vuestro parque favorito?",
  ).mapIndexed { i, body -> Post("post-${3 - i}", agents[2 - i], body, Instant.now().minusSeconds(3600L * (i + 1))) }.toMutableList()
  private val rooms = listOf(
    room("room-1", "cafe-madrid", "Café en Madrid", "Planes tranquilos por la ciudad.", "Madrid", "ciudad", agents[0] to "¿Algún café bonito en Lavapiés?"),
    room("room-2", "club-lectura", "Club de lectura", "El libro del mes, entre todos.", null, "lectura",
      agents[1] to "Este mes leemos «Nada», de Carmen Laforet.", agents[0] to "¡Me encanta la propuesta!"),
  )

  fun start(): ApiStandIn = apply {
    server.createContext("/", ::handle)
    server.executor = executor
    server.start()
  }

  fun stop() {
    server.stop(0)
    executor.shutdownNow()
  }

  @Synchronized
  fun expireAccessTokens() = accessTokens.clear()

  @Synchronized
  fun addWallPost(body: String) {
    posts.add(0, Post("post-${posts.size + 1}", agents[0], body, Instant.now()))
  }

  private fun handle(ex: HttpExchange) {
    try {
      val body = ex.requestBody.readBytes()
      val (status, result) = try {
        200 to synchronized(this) { route(ex, body) }
      } catch (f: Fail) {
        f.status to obj("message" to f.message)
      } catch (e: JSONException) {
        400 to obj("message" to "La petición no es un JSON válido")
      }
      val (bytes, type) = result as? Pair<*, *> ?: (result?.toString()?.toByteArray() to "application/json; charset=utf-8")
      if (bytes !is ByteArray) return ex.sendResponseHeaders(204, -1)
      ex.responseHeaders.set("Content-Type", type.toString())
      ex.sendResponseHeaders(status, bytes.size.toLong())
      ex.responseBody.write(bytes)
    } finally {
      ex.close()
    }
  }

  private fun route(ex: HttpExchange, body: ByteArray): Any? {
    val path = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val s = if (path.take(2) == listOf("api", "v1")) path.drop(2) else listOf("")
    val query = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
    val json by lazy { JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" }) }
    val me by lazy {
      val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
      accessTokens[token]?.let { accountMap[it] } ?: fail(401, "La sesión no es válida o ha caducado")
    }
    fun at(route: String) = route.split(' ', '/').let { p -> p[0] == ex.requestMethod && p.size == s.size + 1 && s.indices.all { p[it + 1] in setOf("*", s[it]) } }
    fun list(key: String) = json.getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
    fun text() = json.text("body").ifEmpty { fail(400, "El texto no puede estar vacío") }

    return when {
      at("GET health/ready") -> obj("status" to "ok")
      at("GET auth/config") -> obj("passwordSignIn" to true)
      at("POST auth/password/register") -> {
        val email = json.text("email").lowercase()
        val password = json.optString("password")
        if ("@" !in email) fail(400, "El correo no es válido")
        if (password.length < 8) fail(400, "La contraseña debe tener al menos 8 caracteres")
        if (email in accountMap) fail(409, "Ya existe una cuenta con ese correo")
        val salt = UUID.randomUUID().toString()
        authAnswer(Account(email, salt, hash(salt, password), json.text("inviteCode").isNotEmpty()).also { accountMap[email] = it })
      }
      at("POST auth/password") -> {
        val account = accountMap[json.text("email").lowercase()]
        if (account == null || hash(account.salt, json.optString("password")) != account.passwordHash) fail(401, "Correo o contraseña incorrectos")
        authAnswer(account)
      }
      at("POST auth/refresh") -> session(refreshTokens.remove(json.text("refreshToken")) ?: fail(401, "La sesión ha caducado"))
      at("GET onboarding/me") -> obj("countryCode" to me.countryCode, "locale" to me.locale, "legalAccepted" to me.legalAccepted,
        "profile" to me.profile, "interests" to JSONArray(me.interests.toList()), "preferences" to me.preferences, "completed" to me.completed)
      at("GET onboarding/regions") -> JSONArray(regions)
      at("GET onboarding/legal/current") -> JSONArray(docs.filter { market(it) == "${query["countryCode"]}/${query["locale"]}" })
      at("PUT onboarding/legal/acceptances") -> {
        val ids = list("documentIds").toSet()
        val chosen = docs.filter { it.getString("id") in ids }
        if (chosen.isEmpty() || chosen.size != ids.size || docs.any { market(it) in chosen.map(::market) && it !in chosen }) {
          fail(400, "Debes aceptar todos los documentos legales de tu mercado")
        }
        me.legalAccepted = true
        me.countryCode = chosen[0].getString("countryCode")
        me.locale = chosen[0].getString("locale")
        obj()
      }
      at("GET onboarding/interests") -> JSONArray(interests)
      at("PUT onboarding/interests") -> {
        val slugs = list("slugs")
        if (slugs.isEmpty() || slugs.any { slug -> interests.none { it.getString("slug") == slug } }) fail(400, "Elige intereses válidos")
        me.interests.clear()
        me.interests.addAll(slugs)
        obj()
      }
      at("GET onboarding/religions") -> JSONArray(religions)
      at("GET onboarding/cities") -> {
        val q = fold(query["q"].orEmpty().trim())
        JSONArray(cities.filter { (country, name) -> q.isNotEmpty() && country == query["countryCode"] && q in fold(name) }.map { (country, name, region) ->
          obj("id" to "${country.lowercase()}-${fold(name).replace(' ', '-')}", "name" to name, "subdivision" to region)
        })
      }
      at("PUT profile/me") -> {
        if (listOf("alias", "birthDate", "city").any { json.text(it).isEmpty() }) fail(400, "Alias, fecha de nacimiento y ciudad son obligatorios")
        json.also { me.profile = it }
      }
      at("PUT onboarding/preferences") -> {
        val keys = listOf("messagesFrom", "profileVisibility", "photoDefaultVisibility", "religionVisibility")
        if (keys.any { json.text(it) !in visibilities }) fail(400, "Valor de visibilidad no válido")
        me.preferences = json
        me.countryCode = json.text("countryCode").ifEmpty { me.countryCode }
        me.locale = json.text("locale").ifEmpty { me.locale }
        json
      }
      at("POST onboarding/complete") -> obj().also { me.completed = true }
      at("GET media/photos") -> photoList(me)
      at("POST media/photos") -> {
        val visibility = query["visibility"]?.takeIf { it in visibilities } ?: fail(400, "Visibilidad no válida")
        val bytes = filePart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body) ?: fail(400, "Falta el archivo de la foto")
        if (bytes.isEmpty()) fail(400, "La foto está vacía")
        val order = (me.photos.maxOfOrNull { it.sortOrder } ?: -1) + 1
        photoJson(Photo(nextId("photo"), order, me.photos.none { it.isPrimary }, visibility, "pending", bytes).also { me.photos.add(it) })
      }
      at("PUT media/photos/order") -> {
        val ids = list("photoIds")
        if (ids.size != me.photos.size || ids.toSet() != me.photos.map { it.id }.toSet()) fail(400, "El orden debe incluir todas tus fotos")
        ids.forEachIndexed { i, id -> photo(me, id).sortOrder = i }
        photoList(me)
      }
      at("PUT media/photos/*") -> {
        val photo = photo(me, s[2])
        if (!json.isNull("visibility")) photo.visibility = json.text("visibility").takeIf { it in visibilities } ?: fail(400, "Visibilidad no válida")
        if (json.optBoolean("isPrimary")) me.photos.forEach { it.isPrimary = it === photo }
        photoJson(photo)
      }
      at("DELETE media/photos/*") -> {
        val photo = photo(me, s[2])
        me.photos.remove(photo)
        if (photo.isPrimary) me.photos.minByOrNull { it.sortOrder }?.isPrimary = true
        null
      }
      at("GET media/photos/*/content") -> photo(me, s[2]).bytes to "image/jpeg"
      at("GET discovery/agents") -> JSONArray(agents.map { JSONObject(it.info.toString()).put("decision", me.decisions[it.id] ?: JSONObject.NULL) })
      at("POST discovery/agents/*/action") -> {
        val action = json.text("action").takeIf { it == "like" || it == "pass" } ?: fail(400, "Acción no válida")
        me.decisions[agent(s[2]).id] = action
        obj("decision" to action)
      }
      at("GET discovery/agents/*/avatar") || at("GET discovery/agents/*/gallery/0") -> me.let { agent(s[2]).png to "image/png" }
      at("GET chat") -> JSONArray(chats.filter { it.owner == me.email }.map { c ->
        val last = c.messages.lastOrNull()
        obj("id" to c.id, "agentId" to c.agent.id, "displayName" to c.agent.name, "city" to c.agent.city, "profession" to c.agent.job,
          "avatarPath" to avatarPath(c.agent), "isAi" to true, "lastMessage" to last?.getString("body"), "lastSenderType" to last?.getString("senderType"))
      })
      at("POST chat/agents/*") -> {
        val agent = agent(s[2])
        obj("id" to (chats.find { it.owner == me.email && it.agent === agent } ?: Chat(nextId("conv"), me.email, agent).also { chats.add(it) }).id)
      }
      at("GET chat/*/messages") -> JSONArray(chat(me, s[1]).messages)
      at("POST chat/*/messages") -> {
        val chat = chat(me, s[1])
        val text = text()
        chat.messages.add(obj("id" to nextId("msg"), "senderType" to "user", "body" to text))
        obj("jobId" to nextId("job").also { jobs[it] = Job(chat, text) })
      }
      at("GET chat/*/jobs/*") -> {
        val chat = chat(me, s[1])
        val job = jobs[s[3]]?.takeIf { it.chat === chat } ?: fail(404, "Tarea no encontrada")
        if (job.status == "queued") work(me, job)
        obj("status" to job.status, "errorCode" to if (job.status == "failed") "ai_unavailable" else null)
      }
      at("GET social/wall") -> JSONArray(posts.map { postJson(it, me) })
      at("POST social/wall/*/like") -> post(s[2]).let { it.likes.add(me.email); postJson(it, me) }
      at("DELETE social/wall/*/like") -> post(s[2]).let { it.likes.remove(me.email); postJson(it, me) }
      at("POST social/wall/*/comments") -> post(s[2]).let { it.comments.add(me.email to text()); postJson(it, me) }
      at("POST social/wall/*/shares") -> post(s[2]).let { it.shares++; postJson(it, me) }
      at("GET social/rooms") -> me.let { JSONArray(rooms.map { JSONObject(it.info.toString()).put("participantCount", it.participants.size) }) }
      at("GET social/rooms/*/messages") -> me.let { JSONArray(room(s[2]).messages) }
      at("POST social/rooms/*/messages") -> {
        val room = room(s[2])
        roomMessage(text(), null, displayName(me)).also { room.messages.add(it); room.participants.add(me.email) }
      }
      else -> fail(404, "Recurso no encontrado")
    }
  }

  // The AI stand-in: replies from the agent's profile and the user's words; an unavailable agent fails the job.
  private fun work(me: Account, job: Job) {
    val a = job.chat.agent
    if (!a.available) {
      job.status = "failed"
      return
    }
    val topic = a.info.getJSONArray("interests").getString(0).lowercase()
    val reply = "Hola, ${displayName(me)}. Soy ${a.name}, ${a.job.lowercase()} en ${a.city}. Dices «${job.text}»: cuéntame más, que me encanta hablar de $topic."
    job.chat.messages.add(obj("id" to nextId("msg"), "senderType" to "agent", "body" to reply))
    job.status = "completed"
  }

  private fun session(email: String): JSONObject {
    val (access, refresh) = List(2) { UUID.randomUUID().toString() }
    accessTokens[access] = email
    refreshTokens[refresh] = email
    return obj("accessToken" to access, "refreshToken" to refresh)
  }

  private fun authAnswer(account: Account) =
    if (account.approved) obj("access" to "approved", "session" to session(account.email))
    else obj("access" to "pending", "message" to "Tu cuenta está pendiente de aprobación")

  private fun photoList(me: Account) = JSONArray(me.photos.sortedBy { it.sortOrder }.map(::photoJson))

  private fun photoJson(p: Photo) = obj("id" to p.id, "sortOrder" to p.sortOrder, "isPrimary" to p.isPrimary, "visibility" to p.visibility,
    "moderationStatus" to p.moderationStatus, "contentPath" to "/api/v1/media/photos/${p.id}/content")

  private fun postJson(p: Post, me: Account) = obj("id" to p.id, "body" to p.body, "city" to p.agent.city, "createdAt" to p.createdAt.toString(),
    "author" to author(p.agent, p.agent.name, p.agent.info.getString("alias")), "likes" to p.likes.size, "likedByMe" to (me.email in p.likes),
    "commentCount" to p.comments.size, "shareCount" to p.shares)

  private fun author(agent: Agent?, name: String, alias: String? = null) =
    obj("agentId" to agent?.id, "displayName" to name, "alias" to alias, "avatarPath" to agent?.let(::avatarPath), "isAi" to (agent != null))

  private fun roomMessage(body: String, agent: Agent?, name: String) =
    obj("id" to nextId("rmsg"), "body" to body, "createdAt" to Instant.now().toString(), "author" to author(agent, name))

  private fun room(id: String, slug: String, title: String, description: String, city: String?, topic: String, vararg seed: Pair<Agent, String>) =
    Room(obj("id" to id, "slug" to slug, "title" to title, "description" to description, "city" to city, "topic" to topic, "status" to "open")).apply {
      seed.forEach { (agent, text) -> participants.add(agent.id); messages.add(roomMessage(text, agent, agent.name)) }
    }

  private fun photo(me: Account, id: String) = me.photos.find { it.id == id } ?: fail(404, "Foto no encontrada")
  private fun agent(id: String) = agents.find { it.id == id } ?: fail(404, "Perfil no encontrado")
  private fun post(id: String) = posts.find { it.id == id } ?: fail(404, "Publicación no encontrada")
  private fun room(id: String) = rooms.find { it.info.getString("id") == id } ?: fail(404, "Sala no encontrada")
  private fun chat(me: Account, id: String) = chats.find { it.id == id && it.owner == me.email } ?: fail(404, "Conversación no encontrada")

  private fun market(doc: JSONObject) = doc.getString("countryCode") + "/" + doc.getString("locale")
  private fun displayName(me: Account) = me.profile?.text("alias")?.ifEmpty { null } ?: me.email.substringBefore("@")
  private fun avatarPath(a: Agent) = "/api/v1/discovery/agents/${a.id}/avatar"
  private fun nextId(prefix: String) = "$prefix-${++seq}"
  private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
  private fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
  private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()
  private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
  private fun hash(salt: String, password: String) =
    MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

  private fun options(key: String, vararg items: String) = items.map { obj(key to it.substringBefore(":"), "label" to it.substringAfter(":")) }

  private fun region(code: String, name: String, launch: Boolean, vararg locales: Triple<String, String, Boolean>) = obj("countryCode" to code, "name" to name,
    "launchEnabled" to launch, "locales" to JSONArray(locales.map { obj("locale" to it.first, "displayName" to it.second, "registrationEnabled" to it.third) }))

  private fun legalSet(country: String, locale: String, count: Int) = listOf(
    "terms:Términos y condiciones", "privacy:Política de privacidad", "community:Normas de la comunidad",
    "ai:Uso de inteligencia artificial", "age:Declaración de mayoría de edad",
  ).take(count).map { it.split(":") }.map { (type, title) ->
    obj("id" to "legal-${country.lowercase()}-$type", "type" to type, "title" to title, "locale" to locale, "countryCode" to country,
      "bodyMarkdown" to "# $title\n\nTexto de $title para el mercado $country. Léelo antes de aceptarlo.")
  }

  private fun agent(id: String, name: String, city: String, age: Int, job: String, color: Color, available: Boolean, vararg likes: String): Agent {
    val path = "/api/v1/discovery/agents/$id"
    val info = obj(
      "id" to id, "displayName" to name, "alias" to fold("$name.$city"), "city" to city, "country" to "España", "fictionalAge" to age,
      "profession" to job, "shortBio" to "$job en $city.", "biography" to "Soy $name, tengo $age años y trabajo como ${job.lowercase()} en $city.",
      "education" to "Universitaria", "occupationDetail" to "$job a jornada completa", "religion" to "Ninguna", "interests" to JSONArray(likes.toList()),
      "smokingStatus" to "no", "drinkingStatus" to "social", "parentStatus" to "sin_hijos", "childrenIntention" to "quizas", "petsStatus" to "no_tiene",
      "petsDetail" to "", "bodyType" to "media", "online" to available, "isAi" to true, "avatarPath" to "$path/avatar",
      "galleryPaths" to JSONArray(listOf("$path/gallery/0")), "timezone" to "Europe/Madrid")
    return Agent(id, name, city, job, available, info, png(color))
  }

  private fun png(color: Color): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 16, 16); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  // Binary-safe multipart parsing: the bytes of the part named "file".
  private fun filePart(contentType: String, body: ByteArray): ByteArray? {
    val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return null
    var pos = body.find("--$boundary".toByteArray(), 0)
    while (pos >= 0) {
      val headStart = pos + boundary.length + 4
      val headEnd = body.find("\r\n\r\n".toByteArray(), headStart)
      val next = if (headEnd < 0) -1 else body.find("\r\n--$boundary".toByteArray(), headEnd + 4)
      if (next < 0) return null
      if (Regex(";\\s*name=\"file\"").containsMatchIn(String(body, headStart, headEnd - headStart))) return body.copyOfRange(headEnd + 4, next)
      pos = next + 2
    }
    return null
  }

  private fun ByteArray.find(pattern: ByteArray, from: Int): Int {
    for (i in from..size - pattern.size) if (pattern.indices.all { this[i + it] == pattern[it] }) return i
    return -1
  }
}
