/*
 * Stand-in for the product's server, for the tests and for running the app on this machine: the
 * REST calls and WebSockets that the app makes on SERVER (Addresses.kt), from Account, Team, Mark,
 * GoogleSignIn, Engine, DeviceEngine, DeviceStream and ViewerActivity. In memory, seeded from stub-seed.json
 * (users, a team and its chat so far, the update feed's latest version); accounts, sessions, tickets, devices, rooms,
 * team chat and assist codes are made by the calls. REST and WebSocket share one loopback port
 * (MockWebServer with a Dispatcher). The sockets are in StubSockets.kt.
 */
package br.com.alletix.suporte.stub

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors

/**
 * Every request reaches route through one Dispatcher that holds the StubServer lock, so a test
 * thread that also synchronizes on the server sees no request handled halfway, and any exception
 * thrown while handling becomes a 500 whose detail is the exception text. route sends /ws/ paths
 * to the sockets, answers 401 on /api/me/ and /api/assist/ when the h4d_session cookie names no
 * session, and otherwise matches "METHOD path" and changes the in-memory lists and maps in place.
 * start must run before url is read, because url is a lateinit set there; shutdown stops the timer
 * before the web server.
 */
class StubServer(seed: JSONObject = JSONObject(StubServer::class.java.getResource("/stub-seed.json")!!.readText())) {

    class User(
        val id: Int, val name: String, val email: String, val phone: String, val password: String?,
        val role: String, val picture: String?, val photo: ByteArray?, val pending: Boolean,
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("email", email).put("role", role)
            .put("picture", picture ?: JSONObject.NULL).put("has_password", password != null)
    }
    class Member(val userId: Int?, val name: String, val email: String, val role: String, val pending: Boolean)
    class Chat(val id: Long, val userId: Int, val text: String, val kind: String = "text", val transcript: String? = null)
    class Team(val id: Int, val name: String, val members: MutableList<Member>, val chat: MutableList<Chat> = mutableListOf()) {
        fun active(userId: Int?) = members.any { it.userId == userId && !it.pending }
    }
    class Device(val installId: String, val code: String) {
        var name = ""; var ownerId: Int? = null; var unattended = false; var socket: WebSocket? = null
    }
    class Room(val code: String, val ownerId: Int) {
        var sharer: WebSocket? = null
        val techs = LinkedHashMap<WebSocket, String>()
    }
    /** A viewer's request to a device; after accept, the session that pairs viewer and host. */
    class ViewRequest(val id: String, val device: Device, val viewer: WebSocket) {
        var state = "asking" // asking, accepted, denied, timeout, offline, ended
        var host: WebSocket? = null
        val early = mutableListOf<Any>() // viewer messages sent before the host joined
    }
    class Forgot(val email: String, val lang: String)

    // State, readable (and changeable) by the tests; every change happens under synchronized(this).
    val users = mutableListOf<User>()
    val teams = mutableListOf<Team>()
    val sessions = mutableMapOf<String, Int>() // h4d_session token -> user id
    val tickets = mutableMapOf<String, Pair<String, Int>>() // browser-login ticket -> (PKCE challenge, user id)
    val googlePending = mutableMapOf<String, Pair<String, String>>() // g -> (email, name)
    val devices = mutableMapOf<String, Device>() // install_id -> device
    val rooms = mutableMapOf<String, Room>() // assist code -> room
    val requests = mutableMapOf<String, ViewRequest>()
    val forgotRequests = mutableListOf<Forgot>()
    var latest: String? = seed.optJSONObject("update")?.optString("latest")?.ifEmpty { null }
    /** Seconds a device has to answer a viewer before state{timeout}. */
    var answerSeconds = 60L
    lateinit var url: String
        private set

    private val web = MockWebServer()
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }
    private val random = SecureRandom()
    private var chatSeq = 0L

    init {
        val us = seed.getJSONArray("users")
        for (i in 0 until us.length()) us.getJSONObject(i).let { u ->
            users += User(u.getInt("id"), u.getString("name"), u.getString("email"), u.optString("phone"),
                u.optString("password").takeIf { u.has("password") && !u.isNull("password") },
                u.optString("role", "member"), u.optString("picture").ifEmpty { null },
                u.optString("photo_png").ifEmpty { null }?.let { Base64.getDecoder().decode(it) }, u.optBoolean("pending"))
        }
        val ts = seed.optJSONArray("teams") ?: JSONArray()
        for (i in 0 until ts.length()) ts.getJSONObject(i).let { t ->
            val ms = t.getJSONArray("members")
            teams += Team(t.getInt("id"), t.getString("name"), (0 until ms.length()).map { ms.getJSONObject(it) }.map { m ->
                Member(if (m.has("user")) m.getInt("user") else null, m.optString("name"), m.optString("email"),
                    m.optString("role", "member"), m.optBoolean("pending"))
            }.toMutableList()).apply {
                val cs = t.optJSONArray("chat") ?: JSONArray() // what the panel already holds: audio (with transcript) and avisos
                for (j in 0 until cs.length()) cs.getJSONObject(j).let { c ->
                    chat += Chat(++chatSeq, c.getInt("user"), c.optString("text"), c.optString("kind", "text"), c.optString("transcript").ifEmpty { null })
                }
            }
        }
    }

    /** Starts on a loopback port (0 = any free one) and returns the base URL, e.g. http://127.0.0.1:40123. */
    fun start(port: Int = 0): String {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) {
                try { route(request) } catch (e: Exception) { fail(500, e.toString()) }
            }
        }
        val host = InetAddress.getLoopbackAddress()
        web.start(host, port)
        url = HttpUrl.Builder().scheme("http").host(host.hostAddress).port(web.port).build().toString().trimEnd('/')
        return url
    }

    fun shutdown() {
        timer.shutdownNow()
        web.shutdown()
    }

    // ---- helpers (also used by StubSockets.kt) ----
    internal fun token(bytes: Int = 24): String = b64url(ByteArray(bytes).also(random::nextBytes))
    internal fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun b64url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    internal fun userOf(cookie: String?): User? = sessionOf(cookie)?.let(sessions::get)?.let { id -> users.find { it.id == id } }
    internal fun sessionOf(cookie: String?): String? = cookie?.split(';')?.map { it.trim() }
        ?.lastOrNull { it.startsWith("h4d_session=") }?.substringAfter('=')?.ifEmpty { null }
    /** The device belongs to the user or to a team the user is in. */
    internal fun owns(u: User, d: Device) = d.ownerId == u.id || teams.any { it.active(u.id) && it.active(d.ownerId) }
    internal fun newDeviceCode(): String = generateSequence { (100_000_000 + random.nextInt(900_000_000)).toString() }
        .first { c -> devices.values.none { it.code == c } }

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun fail(code: Int, detail: String) = ok(JSONObject().put("detail", detail)).setResponseCode(code)
    private fun login(u: User, body: JSONObject = JSONObject().put("user", u.json())) =
        ok(body).addHeader("Set-Cookie", "h4d_session=${session(u)}; Path=/; HttpOnly")
    private fun session(u: User) = token().also { sessions[it] = u.id }
    private fun mailOk(e: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)
    private fun findUser(email: String) = users.find { it.email.equals(email.trim(), true) }
    /** Register rule: addresses ending in @pendente.test wait for approval. */
    private fun pendingRule(email: String) = email.trim().endsWith("@pendente.test", true)
    private fun addUser(name: String, email: String, phone: String, password: String?) =
        User((users.maxOfOrNull { it.id } ?: 0) + 1, name.trim(), email.trim(), phone, password, "member", null, null, pendingRule(email))
            .also { users += it }

    private fun ticket(challenge: String?, u: User?): MockResponse {
        if (challenge.isNullOrEmpty() || u == null) return fail(400, "Link de entrada inválido.")
        val t = token().also { tickets[it] = challenge to u.id }
        return MockResponse().setResponseCode(302).setHeader("Location", "help4desk://entrar?t=$t")
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) (x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }).let { if (it != 0) return it > 0 }
        return false
    }

    /** The assistant stand-in: its reply is computed from the question and the history it got. */
    private fun reply(b: JSONObject, me: User?): MockResponse {
        val words = Regex("\\p{L}[\\p{L}\\p{N}]*").findAll(b.optString("message")).map { it.value.lowercase() }
            .filter { it.length > 3 }.distinct().toList()
        if (words.isEmpty() && b.optString("message").isBlank()) return fail(400, "Mensagem vazia.")
        val h = b.optJSONArray("history") ?: JSONArray()
        val mine = (0 until h.length()).count { h.optJSONObject(it)?.optString("role") == "user" }
        val text = (me?.let { "${it.name}, " } ?: "") + "sua pergunta tem ${words.size} palavra(s)-chave: " +
            words.joinToString(", ") + ". Histórico: ${h.length()} mensagem(ns), $mine sua(s). [${b.optString("lang")}]"
        return ok(JSONObject().put("reply", text))
    }

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val path = u.encodedPath
        val seg = u.pathSegments
        val me = userOf(r.getHeader("Cookie"))
        if (path.startsWith("/ws/")) return socket(this, r, me)
        val b = r.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if ((path.startsWith("/api/me/") || path.startsWith("/api/assist/")) && me == null) return fail(401, "Sessão expirada.")
        return when ("${r.method} $path") {
            "POST /api/auth/login" -> {
                val user = findUser(b.optString("email"))
                when {
                    user?.password == null || user.password != b.optString("password") -> fail(401, "E-mail ou senha incorretos.")
                    user.pending -> fail(403, "Cadastro aguardando aprovação.")
                    else -> login(user)
                }
            }
            "POST /api/auth/register" -> when {
                b.optString("name").isBlank() -> fail(400, "Informe o nome.")
                !mailOk(b.optString("email").trim()) -> fail(400, "E-mail inválido.")
                b.optString("password").isEmpty() -> fail(400, "Informe a senha.")
                findUser(b.optString("email")) != null -> fail(409, "E-mail já cadastrado.")
                else -> addUser(b.optString("name"), b.optString("email"), b.optString("phone"), b.optString("password"))
                    .let { if (it.pending) ok(JSONObject().put("pending", true)) else login(it) }
            }
            // Site pages (SITE == SERVER here): the browser login ends in the app's deep link. The browser
            // is taken as signed in to the site as the first user with a password, to Google as the first without.
            "GET /app/entrar" -> ticket(u.queryParameter("c"), me ?: users.firstOrNull { it.password != null && !it.pending })
            "GET /auth/google" -> ticket(u.queryParameter("next")?.let { "$url/".toHttpUrl().resolve(it) }?.queryParameter("c"),
                users.firstOrNull { it.password == null && !it.pending })
            "POST /api/auth/app" -> {
                val t = tickets.remove(b.optString("ticket"))
                val s256 = b64url(MessageDigest.getInstance("SHA-256").digest(b.optString("verifier").toByteArray()))
                val user = t?.takeIf { it.first == s256 }?.let { (_, id) -> users.find { it.id == id } }
                if (user == null) fail(400, "Login expirado. Tente de novo.")
                else ok(JSONObject().put("token", session(user)).put("user", user.json()))
            }
            "POST /api/auth/google/app" -> {
                val claims = try {
                    val t = b.optString("id_token")
                    require(t.startsWith("stub."))
                    JSONObject(String(Base64.getUrlDecoder().decode(t.removePrefix("stub.").filterNot(Char::isWhitespace))))
                } catch (e: Exception) { null }
                val email = claims?.optString("email")?.trim().orEmpty()
                val user = findUser(email)
                when {
                    !mailOk(email) -> fail(401, "Token do Google inválido.")
                    user?.pending == true -> fail(403, "Cadastro aguardando aprovação.")
                    user != null -> ok(JSONObject().put("token", session(user)).put("user", user.json()))
                    else -> {
                        val g = token().also { googlePending[it] = email to claims!!.optString("name").ifEmpty { email.substringBefore('@') } }
                        ok(JSONObject().put("needs_phone", true).put("g", g).put("email", email))
                    }
                }
            }
            "POST /api/auth/google/complete" -> {
                val p = googlePending[b.optString("g")]
                when {
                    p == null -> fail(400, "Login do Google expirado. Tente de novo.")
                    b.optString("phone").count(Char::isDigit) < 8 -> fail(400, "Telefone inválido.")
                    else -> {
                        googlePending.remove(b.optString("g"))
                        val user = findUser(p.first) ?: addUser(p.second, p.first, b.optString("phone"), null)
                        if (user.pending) ok(JSONObject().put("pending", true)) else login(user, JSONObject().put("user", user.json()))
                    }
                }
            }
            "GET /api/auth/config" -> ok(JSONObject().put("google_client_id", "stub-client"))
            "GET /api/auth/me" -> me?.let { ok(it.json()) } ?: fail(401, "Sessão expirada.")
            "POST /api/auth/logout" -> {
                sessionOf(r.getHeader("Cookie"))?.let(sessions::remove)
                ok(JSONObject().put("ok", true)).addHeader("Set-Cookie", "h4d_session=; Path=/; Max-Age=0")
            }
            "POST /api/auth/forgot" -> if (!mailOk(b.optString("email").trim())) fail(400, "E-mail inválido.") else {
                forgotRequests += Forgot(b.optString("email").trim(), b.optString("lang"))
                ok(JSONObject().put("ok", true))
            }
            "GET /download/agente/android/atualizacao" -> latest.let { l ->
                val j = JSONObject().put("available", l != null)
                if (l != null) j.put("latest", l).put("update", newer(l, u.queryParameter("atual").orEmpty()))
                    .put("url", "/download/agente/android?abi=" + u.queryParameter("abi").orEmpty())
                ok(j)
            }
            "POST /api/public/assistant" -> reply(b, null)
            "POST /api/me/assistant" -> reply(b, me)
            "GET /api/me/devices" -> ok(JSONArray(devices.values.filter { it.ownerId == me!!.id }.map {
                JSONObject().put("auth_code", it.code).put("name", it.name).put("online", it.socket != null)
                    .put("computer_name", JSONObject.NULL).put("has_password", it.unattended)
            }))
            "POST /api/me/excluir-conta" -> {
                val user = me!!
                when {
                    user.password != null && user.password != b.optString("password") -> fail(403, "Senha incorreta.")
                    // No password (Google account): the confirmation word, in any of the app's languages.
                    user.password == null && b.optString("confirm").trim().uppercase() !in setOf("EXCLUIR", "DELETE", "ELIMINAR") ->
                        fail(400, "Digite a palavra de confirmação.")
                    else -> {
                        users.remove(user)
                        sessions.values.removeAll { it == user.id }
                        teams.forEach { t -> t.members.removeAll { it.userId == user.id } }
                        devices.values.filter { it.ownerId == user.id }.forEach { it.ownerId = null }
                        ok(JSONObject().put("ok", true))
                    }
                }
            }
            "POST /api/assist/sessions" -> {
                val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val code = generateSequence { (1..6).map { abc[random.nextInt(abc.length)] }.joinToString("") }.first { it !in rooms }
                rooms[code] = Room(code, me!!.id)
                ok(JSONObject().put("code", code).put("url", "$url/s/$code"))
            }
            "GET /api/me/teams" -> ok(JSONArray(teams.filter { it.active(me!!.id) }.map { t ->
                JSONObject().put("id", t.id).put("name", t.name).put("members", t.members.count { !it.pending })
                    .put("role", t.members.first { it.userId == me!!.id }.role)
            }))
            else -> when {
                r.method == "GET" && seg.size == 4 && path.startsWith("/api/public/assist/") ->
                    rooms[seg[3].uppercase()]?.let { room -> ok(JSONObject().put("code", room.code).put("name", users.find { it.id == room.ownerId }?.name)) }
                        ?: fail(404, "Código não encontrado ou expirado.")
                r.method == "DELETE" && seg.size == 4 && path.startsWith("/api/assist/sessions/") -> {
                    val room = rooms[seg[3].uppercase()]?.takeIf { it.ownerId == me!!.id } ?: return fail(404, "Sessão não encontrada.")
                    rooms.remove(room.code)
                    room.sharer?.let { it.msg("end"); it.close(1000, null) }
                    room.techs.keys.forEach { it.close(1000, null) }
                    ok(JSONObject().put("ok", true))
                }
                seg.size == 5 && path.startsWith("/api/me/teams/") -> team(r, u, seg, me!!, b)
                r.method == "GET" -> users.find { it.picture == path && it.photo != null }
                    ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it.photo!!)) }
                    ?: fail(404, "Não encontrado.")
                else -> fail(404, "Não encontrado.")
            }
        }
    }

    private fun team(r: RecordedRequest, u: HttpUrl, seg: List<String>, me: User, b: JSONObject): MockResponse {
        val t = teams.find { it.id == seg[3].toIntOrNull() }?.takeIf { it.active(me.id) } ?: return fail(404, "Equipe não encontrada.")
        fun nameOf(id: Int?) = users.find { it.id == id }?.name
        return when ("${r.method} ${seg[4]}") {
            "GET members" -> ok(JSONArray(t.members.map { m ->
                val user = users.find { it.id == m.userId }
                JSONObject().put("name", user?.name ?: m.name).put("email", user?.email ?: m.email).put("role", m.role).put("pending", m.pending)
            }))
            "GET accesses" -> ok(JSONArray(devices.values.filter { t.active(it.ownerId) }.map {
                JSONObject().put("name", it.name).put("auth_code", it.code).put("owner", nameOf(it.ownerId)).put("online", it.socket != null)
            }))
            "GET chat" -> {
                val after = u.queryParameter("after")?.toLongOrNull() ?: 0
                ok(JSONArray(t.chat.filter { it.id > after }.map {
                    JSONObject().put("id", it.id).put("name", nameOf(it.userId)).put("text", it.text).put("kind", it.kind)
                        .put("transcript", it.transcript ?: JSONObject.NULL).put("mine", it.userId == me.id)
                }))
            }
            "POST chat" -> if (b.optString("text").isBlank()) fail(400, "Mensagem vazia.") else {
                val c = Chat(++chatSeq, me.id, b.optString("text").trim()).also { t.chat += it }
                ok(JSONObject().put("id", c.id)).setResponseCode(201)
            }
            else -> fail(404, "Não encontrado.")
        }
    }
}
