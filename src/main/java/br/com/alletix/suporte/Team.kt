package br.com.alletix.suporte

import org.json.JSONArray
import org.json.JSONObject

/**
 * A equipe da conta (aba Equipe): equipes, integrantes, acessos e chat.
 * Toda chamada bloqueia; quem chama roda fora da thread de UI.
 */
object Team {
    class Info(val id: Int, val name: String, val members: Int, val role: String)
    class Member(val name: String, val email: String, val role: String, val pending: Boolean)
    class Access(val name: String, val code: String, val owner: String?, val online: Boolean)
    class Message(val id: Long, val name: String, val text: String, val kind: String, val transcript: String?, val mine: Boolean)

    /** null = ainda não carregou. */
    @Volatile var teams: List<Info>? = null
        private set
    @Volatile var selected: Int? = null
    @Volatile var messages: Map<Int, List<Message>> = emptyMap()
        private set

    fun loadTeams() {
        // Em falha fica vazia: senão cada render dispararia outra busca.
        teams = get("/api/me/teams")?.map { Info(it.optInt("id"), it.optString("name"), it.optInt("members"), it.optString("role")) }
            ?: emptyList()
    }

    fun clear() {
        teams = null
        selected = null
        messages = emptyMap()
    }

    fun members(teamId: Int): List<Member>? = get("/api/me/teams/$teamId/members")
        ?.map { Member(it.optString("name"), it.optString("email"), it.optString("role"), it.optBoolean("pending")) }

    fun accesses(teamId: Int): List<Access>? = get("/api/me/teams/$teamId/accesses")
        ?.map { Access(it.optString("name"), it.optString("auth_code"), it.str("owner"), it.optBoolean("online")) }

    /** null = enviada; senão, o texto do erro. */
    fun send(teamId: Int, text: String): String? {
        val fallback = Engine.application!!.getString(R.string.err_net)
        return try {
            Account.http.newCall(Account.request("/api/me/teams/$teamId/chat", JSONObject().put("text", text))).execute().use { r ->
                if (r.isSuccessful) null else Account.errorOf(r.body?.string(), fallback)
            }
        } catch (e: Exception) {
            fallback
        }
    }

    /** Busca as mensagens depois da última conhecida; true quando chegou alguma. */
    @Synchronized
    fun pull(teamId: Int): Boolean {
        val old = messages[teamId].orEmpty()
        val new = get("/api/me/teams/$teamId/chat?after=${old.lastOrNull()?.id ?: 0}")
            ?.map { Message(it.optLong("id"), it.optString("name"), it.optString("text"), it.optString("kind"), it.str("transcript"), it.optBoolean("mine")) }
        if (new.isNullOrEmpty()) return false
        messages = messages + (teamId to old + new)
        return true
    }

    // GET de uma lista; null em qualquer falha.
    private fun get(path: String): List<JSONObject>? = try {
        Account.http.newCall(Account.request(path)).execute().use { r ->
            if (!r.isSuccessful) null
            else JSONArray(r.body?.string() ?: "[]").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }
    } catch (e: Exception) {
        null
    }
}
