/*
 * Stand-in for the product's server, part 2: the WebSockets that Engine, DeviceEngine, DeviceStream
 * and ViewerActivity open (/ws/assist, /ws/device, /ws/view, /ws/session). Messages are JSON objects with a "type".
 * The server only relays: it never sees a password (the viewer's proof is forwarded as is).
 */
package br.com.alletix.suporte.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Sends {"type": type, ...fields}; a null field is left out. */
internal fun WebSocket.msg(type: String, vararg fields: Pair<String, Any?>) {
    send(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } }.toString())
}

internal fun socket(s: StubServer, r: RecordedRequest, me: StubServer.User?): MockResponse {
    val u = r.requestUrl!!
    val seg = u.pathSegments
    val listener = when (seg.getOrNull(1)) {
        "assist" -> AssistSocket(s, seg.getOrElse(2) { "" }.uppercase(), u.queryParameter("role") == "tech", u.queryParameter("name").orEmpty())
        "device" -> DeviceSocket(s, r.getHeader("Cookie"))
        "view" -> ViewSocket(s, seg.getOrElse(2) { "" }.filter(Char::isDigit), me)
        "session" -> HostSocket(s, seg.getOrElse(2) { "" }, u.queryParameter("role"))
        else -> return MockResponse().setResponseCode(404)
    }
    return MockResponse().withWebSocketUpgrade(listener)
}

/** Calls one socket's handlers under the server's lock; [gone] runs once, however the socket ended. */
internal abstract class StubSocket(val s: StubServer) : WebSocketListener() {
    private var ended = false
    open fun opened(ws: WebSocket) {}
    open fun text(ws: WebSocket, text: String) {}
    open fun bytes(ws: WebSocket, bytes: ByteString) {}
    open fun gone(ws: WebSocket) {}

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(s) { opened(webSocket) }
    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(s) { text(webSocket, text) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(s) { bytes(webSocket, bytes) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); end(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(webSocket)
    private fun end(ws: WebSocket) = synchronized(s) { if (!ended) { ended = true; gone(ws) } }

    fun json(text: String): JSONObject? = try { JSONObject(text) } catch (e: Exception) { null }
}

/** /ws/assist/{code}?name= (the person sharing) or ?role=tech&name= (a technician): one room, relayed both ways. */
internal class AssistSocket(s: StubServer, val code: String, val tech: Boolean, val name: String) : StubSocket(s) {
    private var room: StubServer.Room? = null

    private fun people(r: StubServer.Room) = r.sharer?.msg("people", "names" to JSONArray(r.techs.values.toList()))

    override fun opened(ws: WebSocket) {
        val r = s.rooms[code] ?: run {
            ws.msg("error", "detail" to "Código inválido ou expirado.")
            ws.close(4404, null)
            return
        }
        room = r
        if (tech) r.techs[ws] = name else r.sharer = ws
        people(r)
    }

    override fun text(ws: WebSocket, text: String) {
        val r = room ?: return
        if (tech) r.sharer?.send(text) else r.techs.keys.forEach { it.send(text) }
    }

    override fun bytes(ws: WebSocket, bytes: ByteString) {
        val r = room ?: return
        if (tech) r.sharer?.send(bytes) else r.techs.keys.forEach { it.send(bytes) }
    }

    override fun gone(ws: WebSocket) {
        val r = room ?: return
        if (tech) { r.techs.remove(ws); people(r) } else if (r.sharer == ws) r.sharer = null
    }
}

/** /ws/device: this device's presence (hello -> hello_ok{code}), viewers' requests and its answers. */
internal class DeviceSocket(s: StubServer, val cookie: String?) : StubSocket(s) {
    private var device: StubServer.Device? = null

    override fun text(ws: WebSocket, text: String) {
        val m = json(text) ?: return
        when (m.optString("type")) {
            "hello" -> {
                val owner = s.userOf(cookie)
                val id = m.optString("install_id")
                if (id.isBlank()) return ws.msg("hello_error", "detail" to "install_id ausente.")
                if (owner == null && s.sessionOf(cookie) != null) return ws.msg("hello_error", "detail" to "Sessão expirada.")
                val d = s.devices.getOrPut(id) { StubServer.Device(id, s.newDeviceCode()) }
                if (d.socket != ws) d.socket?.close(1000, null)
                d.socket = ws
                d.name = m.optString("name")
                d.unattended = m.optBoolean("unattended")
                d.ownerId = owner?.id // the account of the socket's cookie
                device = d
                ws.msg("hello_ok", "code" to d.code)
            }
            "respond" -> {
                val q = s.requests[m.optString("id")]?.takeIf { it.device == device && it.state == "asking" } ?: return
                q.state = if (m.optBoolean("accept")) "accepted" else "denied"
                q.viewer.msg("state", "state" to q.state)
            }
        }
    }

    override fun gone(ws: WebSocket) {
        val d = device?.takeIf { it.socket == ws } ?: return
        d.socket = null
        s.requests.values.filter { it.device == d && it.state == "asking" }.forEach {
            it.state = "offline"
            it.viewer.msg("state", "state" to "offline")
        }
    }
}

/** /ws/view/{code} (Cookie): the technician asks a device; after accept, relayed with the host socket. */
internal class ViewSocket(s: StubServer, val code: String, val me: StubServer.User?) : StubSocket(s) {
    private var device: StubServer.Device? = null
    private var nonce = ""
    private var req: StubServer.ViewRequest? = null

    override fun opened(ws: WebSocket) {
        if (me == null) {
            ws.msg("error", "detail" to "Entre na sua conta para acessar.")
            ws.close(4401, null)
            return
        }
        ws.msg("state", "state" to "finding")
        val d = s.devices.values.firstOrNull { it.code == code && it.socket != null }
            ?: return ws.msg("state", "state" to "offline")
        device = d
        nonce = s.hex(16)
        ws.msg("challenge", "nonce" to nonce)
    }

    override fun text(ws: WebSocket, text: String) {
        val q = req
        if (q == null) {
            if (json(text)?.optString("type") != "auth") return
            val proof = json(text)!!.optString("proof").ifEmpty { null }
            val d = device?.takeIf { it.socket != null } ?: return ws.msg("state", "state" to "offline")
            val r = StubServer.ViewRequest(s.hex(16), d, ws)
            s.requests[r.id] = r
            req = r
            d.socket!!.msg("request", "id" to r.id, "operator" to me!!.name, "nonce" to nonce, "proof" to proof, "owner" to s.owns(me, d))
            ws.msg("state", "state" to "asking")
            s.timer.schedule(Runnable {
                synchronized(s) {
                    if (r.state != "asking") return@synchronized
                    r.state = "timeout"
                    ws.msg("state", "state" to "timeout")
                    d.socket?.msg("cancel", "id" to r.id)
                }
            }, s.answerSeconds, TimeUnit.SECONDS)
        } else if (q.state == "accepted") {
            q.host?.send(text) ?: q.early.add(text)
        }
    }

    override fun bytes(ws: WebSocket, bytes: ByteString) {
        val q = req?.takeIf { it.state == "accepted" } ?: return
        if (q.host?.send(bytes) == null) q.early.add(bytes)
    }

    override fun gone(ws: WebSocket) {
        val q = req ?: return
        when (q.state) {
            "asking" -> q.device.socket?.msg("cancel", "id" to q.id)
            "accepted" -> q.host?.let { it.msg("bye"); it.close(1000, null) }
        }
        q.state = "ended"
    }
}

/** /ws/session/{id}?role=host: the device's side of an accepted request, paired with that viewer. */
internal class HostSocket(s: StubServer, val id: String, val role: String?) : StubSocket(s) {
    private var req: StubServer.ViewRequest? = null

    override fun opened(ws: WebSocket) {
        // The device's answer comes on its other socket and may not be read yet: wait for it (the lock is let go meanwhile).
        val end = System.currentTimeMillis() + 10_000
        while (s.requests[id]?.state == "asking" && System.currentTimeMillis() < end) (s as Object).wait(50)
        val q = s.requests[id]?.takeIf { role == "host" && it.state == "accepted" && it.host == null } ?: run {
            ws.msg("bye")
            ws.close(4404, null)
            return
        }
        req = q
        q.host = ws
        q.early.forEach { if (it is String) ws.send(it) else ws.send(it as ByteString) }
        q.early.clear()
    }

    override fun text(ws: WebSocket, text: String) {
        req?.takeIf { it.state == "accepted" }?.viewer?.send(text)
    }

    override fun bytes(ws: WebSocket, bytes: ByteString) {
        req?.takeIf { it.state == "accepted" }?.viewer?.send(bytes)
    }

    override fun gone(ws: WebSocket) {
        val q = req?.takeIf { it.state == "accepted" } ?: return
        q.state = "ended"
        q.viewer.msg("state", "state" to "ended")
        q.viewer.close(1000, null)
    }
}
