package br.com.alletix.suporte

import org.json.JSONArray
import org.json.JSONObject

object Mark {
    class Message(val text: String, val mine: Boolean)

    // Session-only transcript (not persisted).
    val history = mutableListOf<Message>()

    // Sends the message to the assistant; the 12 messages before it are replayed as history.
    // Any failure while talking to the server comes back as err_net.
    fun ask(message: String, lang: String): Result<String> {
        val turns = JSONArray().apply {
            // The caller has already added the new message as the last entry: it goes separately
            // under "message", and only the 12 entries before it are sent.
            history.dropLast(1).takeLast(12).forEach { m ->
                put(JSONObject()
                    .put("role", if (m.mine) "user" else "assistant")
                    .put("content", m.text))
            }
        }
        val body = JSONObject()
            .put("message", message)
            .put("history", turns)
            .put("lang", lang)
        /**
         * Signed-in users use the account endpoint, others the public one.
         */
        val path = if (Account.loggedIn) "/api/me/assistant" else "/api/public/assistant"
        /**
         * This sits outside the try, so an unset application throws instead of becoming err_net.
         */
        val app = Engine.application!!

        return try {
            Account.http.newCall(Account.request(path, body)).execute().use { resp ->
                val json = resp.body?.string()
                if (!resp.isSuccessful) {
                    // A server error passes mark_error to errorOf as the fallback text.
                    Result.failure(Exception(Account.errorOf(json, app.getString(R.string.mark_error))))
                } else {
                    val reply = JSONObject(json ?: "{}").optString("reply").trim()
                    // A blank or missing reply comes back as mark_error, still as a success.
                    Result.success(reply.ifEmpty { app.getString(R.string.mark_error) })
                }
            }
        } catch (_: Exception) {
            // Network and JSON failures alike become err_net.
            Result.failure(Exception(app.getString(R.string.err_net)))
        }
    }

}
