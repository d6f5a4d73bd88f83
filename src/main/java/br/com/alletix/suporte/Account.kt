/*
 * Holds the signed-in session with the server. A session token is obtained through password login,
 * registration, Google sign-in or a browser PKCE handoff, encrypted with AES-GCM under an Android
 * Keystore key, and kept in the "account" SharedPreferences. request() then attaches it as a
 * Cookie header. save writes the token and the raw user JSON together, and clear removes both.
 * refresh, devices, deleteAccount and logout call clear when the server ends the session. init
 * must run before anything else, and every call uses OkHttp's blocking execute on the calling
 * thread.
 */
package br.com.alletix.suporte

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sessão na conta do usuário (a mesma do painel web).
 *
 * O cookie de sessão é guardado, cifrado, nas SharedPreferences
 * (chave no Android Keystore) e enviado como cabeçalho `Cookie`.
 */
object Account {

    /**
     * Returned by register and completeGoogle instead of an error message, so a caller must
     * compare a non-null result against it before showing it as an error.
     */
    const val PENDING = "pending"

    /**
     * Built by parseUser from server JSON; hasPassword stays true when the server omits the field.
     */
    data class User(
        val id: Int,
        val name: String,
        val email: String,
        val role: String,
        val picture: String?,
        val hasPassword: Boolean = true,
    )

    /**
     * All fields null means the session was saved; error means failure; phoneStep carries the
     * server's "g" value, which is passed with a phone number to completeGoogle.
     */
    class GoogleResult(
        val error: String? = null,
        val phoneStep: String? = null,
        val email: String? = null,
    )

    /**
     * Set only by init; prefs, string lookups and the cache dir all go through it, so any call
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Application
    private val json = "application/json; charset=utf-8".toMediaType()

    /** Cliente HTTP compartilhado. */
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    fun init(application: Application) {
        app = application
        // Only the cached user JSON is restored here; the token is read lazily, which is why
        // loggedIn checks both.
        user = prefs.getString("user", null)
            ?.let { parseUser(JSONObject(it)) }
    }

    var user: User? = null
        private set

    /**
     * getToken yields null when the stored value cannot be decrypted, so a cached user alone does
     * not count as logged in.
     */
    val loggedIn: Boolean
        get() = user != null && getToken() != null

    /**
     * Same name=value pair that request() puts in the Cookie header, for code that builds its own
     * requests.
     */
    fun cookie(): String? = getToken()?.let { "$COOKIE=$it" }

    // ---- chamadas de autenticação --------------------------------------

    /** Base64 URL-safe sem preenchimento, usado no PKCE (aplicativo ↔ site). */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** URL de início do login no navegador; guarda o verifier PKCE. */
    fun browserLoginUrl(): String {
        // 48 random bytes give a 64-character unpadded verifier; storing it overwrites any earlier
        // one, so only the most recently issued URL can be completed.
        val verifier = base64Url(ByteArray(48).also { SecureRandom().nextBytes(it) })
        prefs.edit().putString("verifier", verifier).apply()
        // The challenge is the SHA-256 of the verifier text (32 bytes), base64url-encoded to 43
        // characters; the site later gets the verifier itself from finishBrowserLogin.
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray())
            .let(::base64Url)
        return "$SITE/app/entrar?c=$challenge"
    }

    /** Segunda fase: o site redirecionou com um ticket; o app o troca por uma sessão. */
    fun finishBrowserLogin(ticket: String): String? = try {
        val verifier = prefs.getString("verifier", null)
            ?: return app.getString(R.string.login_expired)
        // The verifier is removed before the request, so each verifier is sent at most once even
        // if the exchange fails.
        prefs.edit().remove("verifier").apply()
        http.newCall(request("/api/auth/app", JSONObject().put("ticket", ticket).put("verifier", verifier))).execute().use { r ->
            val body = r.body?.string()
            if (!r.isSuccessful) {
                return errorOf(body, app.getString(R.string.login_expired))
            }
            val obj = JSONObject(body ?: "{}")
            val u = obj.optJSONObject("user") ?: JSONObject()
            // A missing "token" makes getString throw, which lands in the catch and returns the
            // network error text.
            save(obj.getString("token"), parseUser(u), u)
            null
        }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /** Conclui o login Google enviando o telefone exigido pelo servidor. */
    fun completeGoogle(token: String, phone: String): String? = try {
        http.newCall(request("/api/auth/google/complete", JSONObject().put("g", token).put("phone", phone)))
            .execute().use { r ->
                val body = r.body?.string()
                if (!r.isSuccessful) return errorOf(body, app.getString(R.string.login_failed))
                // Here the session arrives only as a Set-Cookie header; a pending flag or no
                // cookie both yield PENDING.
                if (JSONObject(body ?: "{}").optBoolean("pending")) return PENDING
                val session = sessionCookie(r) ?: return PENDING
                // The user is saved as an empty placeholder and then filled by refresh from
                // /api/auth/me.
                save(session, User(0, "", "", "", null), JSONObject())
                refresh()
                null
            }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /** Entra com o id_token do Google; pode pedir o telefone antes de concluir. */
    fun googleLogin(idToken: String): GoogleResult = try {
        http.newCall(request("/api/auth/google/app", JSONObject().put("id_token", idToken))).execute()
            .use { r ->
                val body = r.body?.string()
                if (!r.isSuccessful) {
                    return GoogleResult(error = errorOf(body, app.getString(R.string.login_failed)))
                }
                val obj = JSONObject(body ?: "{}")
                // The account still needs a phone: nothing is saved, and str turns an empty email
                // into null.
                if (obj.optBoolean("needs_phone")) {
                    return GoogleResult(phoneStep = obj.optString("g"), email = obj.str("email"))
                }
                val u = obj.optJSONObject("user") ?: JSONObject()
                save(obj.getString("token"), parseUser(u), u)
                GoogleResult()
            }
    } catch (e: Exception) {
        GoogleResult(error = app.getString(R.string.err_net))
    }

    /** Em caso de sucesso devolve `null`; em caso de erro, a mensagem a exibir. */
    fun login(email: String, password: String): String? = try {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        http.newCall(request("/api/auth/login", body)).execute().use { r ->
            val text = r.body?.string()
            if (!r.isSuccessful) return errorOf(text, app.getString(R.string.login_failed))
            // A success status without a usable session cookie still counts as a failed login.
            val cookie = sessionCookie(r) ?: return app.getString(R.string.login_failed)
            val u = JSONObject(text ?: "{}").optJSONObject("user") ?: JSONObject()
            save(cookie, parseUser(u), u)
            null
        }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /** Retorna [PENDING] quando o servidor deixa o cadastro pendente. */
    fun register(
        name: String, email: String, phone: String, password: String,
    ): String? = try {
        val body = JSONObject()
            .put("name", name).put("email", email.trim())
            .put("phone", phone).put("password", password)
        http.newCall(request("/api/auth/register", body)).execute().use { r ->
            val text = r.body?.string()
            if (!r.isSuccessful) return errorOf(text, app.getString(R.string.login_failed))
            val obj = JSONObject(text ?: "{}")
            // Either the server's pending flag or a missing session cookie yields PENDING, leaving
            // no session stored.
            if (obj.optBoolean("pending")) return PENDING
            val cookie = sessionCookie(r) ?: return PENDING
            val u = obj.optJSONObject("user") ?: JSONObject()
            save(cookie, parseUser(u), u)
            null
        }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /** Atualiza os dados do usuário consultando o servidor; `false` se a sessão caiu. */
    fun refresh(): Boolean {
        // Without a token it returns false without touching the network.
        if (getToken() == null) return false
        return try {
            http.newCall(request("/api/auth/me")).execute().use { r ->
                if (r.code == 401 || r.code == 403) {
                    clear()
                    return false
                }
                if (!r.isSuccessful) return true
                val obj = JSONObject(r.body?.string() ?: "{}")
                user = parseUser(obj)
                // Both the in-memory user and the stored JSON are replaced, so the next init sees
                // the fresh data.
                prefs.edit().putString("user", obj.toString()).apply()
                true
            }
        } catch (e: Exception) {
            true   // rede ruim não desloga
        }
    }

    fun logout() {
        // The request is built before clear because request() reads the token for the Cookie
        // header; after clear it would go out without it.
        val req = if (getToken() != null) request("/api/auth/logout", JSONObject()) else null
        clear()
        req?.let {
            // Best effort: the local session is already gone, so failures of this call are
            // ignored.
            try {
                http.newCall(it).execute().close()
            } catch (e: Exception) {
            }
        }
    }

    // ---- Conta -> dispositivos salvos -----------------------------------

    fun devices(): List<SavedDevice>? = try {
        // Any failure gives null; only 401 also clears the session. Missing text fields become ""
        // via optString, except computer_name, which becomes null via str.
        http.newCall(request("/api/me/devices")).execute().use { r ->
            if (r.code == 401) { clear(); null }
            else if (!r.isSuccessful) null
            else {
                val arr = JSONArray(r.body?.string() ?: "[]")
                (0 until arr.length()).map { i ->
                    val d = arr.getJSONObject(i)
                    SavedDevice(
                        d.optString("auth_code"), d.optString("name"),
                        d.optBoolean("online"), d.str("computer_name"),
                        d.optBoolean("has_password"),
                    )
                }
            }
        }
    } catch (e: Exception) {
        null
    }

    /** @return `null` em caso de sucesso, ou a mensagem de erro.
     *  Exclui a conta no servidor e apaga a sessão local. */
    fun deleteAccount(password: String, confirm: String): String? = try {
        val body = JSONObject().put("password", password).put("confirm", confirm)
        http.newCall(request("/api/me/excluir-conta", body)).execute().use { r ->
            val text = r.body?.string()
            if (!r.isSuccessful) return errorOf(text, app.getString(R.string.delete_fail))
            // The local session is dropped only after the server confirms the deletion.
            clear()
            null
        }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /**
     * Foto do usuário, guardada em disco e reaproveitada enquanto
     * [User.picture] não mudar.
     */
    fun photo(): Bitmap? {
        // The getter returns the in-memory bitmap only while photo_tag still matches the current
        // picture URL.
        cachedPhoto?.let { return it }
        val url = user?.picture ?: return null
        val file = File(app.cacheDir, "foto.img")
        // The disk copy is reused only when it was saved for this same URL; a file that fails to
        // decode falls through to a fresh download.
        if (prefs.getString("photo_tag", null) == url && file.exists()) {
            BitmapFactory.decodeFile(file.path)?.let {
                cachedPhoto = it
                return it
            }
        }
        return try {
            // request() prefixes SERVER, so picture is used as a path on the server, and the
            // session cookie is sent with it.
            http.newCall(request(url)).execute().use { r ->
                if (!r.isSuccessful) return null
                val bytes = r.body?.bytes() ?: return null
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                // Bytes hit disk only after they decode, and the tag is written after the file so
                // it never names a file that was not written.
                file.outputStream().use { it.write(bytes) }
                prefs.edit().putString("photo_tag", url).apply()
                cachedPhoto = bitmap
                bitmap
            }
        } catch (e: Exception) {
            null
        }
    }

    // Like the disk file, held only while photo_tag matches the current picture URL, so a picture
    // changed on the web is fetched anew (here and in MainActivity's chip).
    var cachedPhoto: Bitmap? = null
        get() = field?.takeIf { prefs.getString("photo_tag", null) == user?.picture }
        private set

    // --- helpers --------------------------------------------------------
    // Monta a requisição à API com o cookie de sessão, se houver.
    fun request(
        path: String,
        body: JSONObject? = null,
        method: String = if (body != null) "POST" else "GET",
    ): Request {
        // SERVER is prefixed to path; the default method is POST when a body is given, GET
        // otherwise.
        val rb = Request.Builder().url(SERVER + path)
        getToken()?.let { rb.header("Cookie", "$COOKIE=$it") }
        // Only a bodiless GET sends no body; any other method without one sends "{}", e.g. a
        // DELETE with body null.
        val media = if (body == null && method == "GET") null else (body?.toString() ?: "{}").toRequestBody(json)
        rb.method(method, media)
        return rb.build()
    }

    private fun getToken(): String? {
        return try {
            val enc = prefs.getString("token", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?: return null
            // The stored layout is a 12-byte IV followed by ciphertext and a 16-byte tag, so
            // anything shorter than 13 bytes cannot hold a token.
            if (enc.size < 13) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, enc, 0, 12))
            }
            String(cipher.doFinal(enc, 12, enc.size - 12))
        } catch (e: Exception) {
            null
        }
    }

    private fun parseUser(o: JSONObject) = User(
        o.optInt("id"),
        o.optString("name").ifEmpty { o.optString("email").substringBefore("@") },
        o.optString("email"), o.optString("role"),
        o.str("picture"), o.optBoolean("has_password", true),
    )

    private fun save(token: String, user: User, raw: JSONObject) {
        // Without an explicit IV, the Keystore cipher picks a fresh random one on each save.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        // The IV is prepended to the ciphertext so that getToken can read back the first 12 bytes
        // as the GCM IV.
        val enc = cipher.iv + cipher.doFinal(token.toByteArray())
        // The raw JSON is stored rather than the User so that init can rebuild it with parseUser;
        // apply writes in the background.
        prefs.edit()
            .putString("token", Base64.encodeToString(enc, Base64.NO_WRAP))
            .putString("user", raw.toString())
            .apply()
        this.user = user
    }

    private fun sessionCookie(response: Response): String? {
        // Only the name=value part before the first ';' is kept. Cookies being deleted (Max-Age=0
        // or a 1970 expiry) are skipped, and quotes are stripped, so "COOKIE=\"abc\"; Path=/"
        // gives abc. The last match wins.
        val cookies = response.headers.values("Set-Cookie")
            .mapNotNull { header ->
                val pair = header.split(";").first().trim()
                val clearing = header.contains("Max-Age=0", true) ||
                    header.contains("expires=Thu, 01 Jan 1970", true)
                pair.takeIf { it.startsWith("$COOKIE=") }
                    ?.substringAfter("=")?.trim('"')
                    ?.takeIf { it.isNotEmpty() && !clearing }
            }
        return cookies.lastOrNull()
    }

    /** Extrai a mensagem amigável do corpo {"detail": "..."}. */
    fun errorOf(body: String?, fallback: String): String = try {
        // A JSON body with a non-empty "detail" gives that text; JSON without it gives the
        // fallback. A null body becomes "", which throws and reaches the catch.
        JSONObject(body ?: "").optString("detail").ifEmpty { fallback }
    } catch (e: Exception) {
        val text = body?.trim()
            ?.takeIf { it.length in 1..160 && !it.startsWith("<") }
        text ?: fallback
    }

    private fun clear() {
        // The PKCE verifier and the Keystore key are left in place; a later save reuses the same
        // key.
        prefs.edit().remove("token").remove("user").remove("photo_tag").apply()
        File(app.cacheDir, "foto.img").delete()
        cachedPhoto = null
        user = null
    }

    /**
     * Resolved on each access; Android returns the same SharedPreferences instance for the same
     * name.
     */
    private val prefs get() = app.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Chave AES-GCM não exportável no Android Keystore, criada na primeira
     * vez em que é pedida; o cookie nunca toca o disco em claro.
     */
    private fun getOrCreateKey(): SecretKey {
        // The key is looked up on every encrypt or decrypt and generated only when the alias is
        // absent; a regenerated key cannot decrypt a token saved under the old one.
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    private const val KEY_ALIAS = "h4d_account"
    /**
     * The cookie name shared by request(), cookie() and sessionCookie.
     */
    private const val COOKIE = "h4d_session"
}

/** Texto do campo, ou `null` quando ausente ou vazio. */
fun JSONObject.str(name: String): String? =
    optString(name).takeIf { it.isNotEmpty() && it != "null" }
