package br.com.alletix.suporte

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * One WebSocket to the server ([SERVER] with http -> ws), carrying the account cookie. Shared by
 * Engine, DeviceEngine, DeviceStream and ViewerActivity. Callbacks come on OkHttp's thread; a
 * reconnect is the owner's choice (a new Relay).
 */
class Relay(path: String, private val listener: Listener) {

    interface Listener {
        fun onOpen(relay: Relay) {}
        fun onText(relay: Relay, msg: JSONObject)
        fun onBytes(relay: Relay, bytes: ByteArray) {}
        /** The socket is gone: closed by either side ([failed] false) or lost. */
        fun onClosed(relay: Relay, failed: Boolean, reason: String?)
    }

    @Volatile var open = false
        private set
    @Volatile private var closed = false
    // Set in onOpen too: OkHttp may open the socket before newWebSocket has returned here.
    @Volatile private lateinit var socket: WebSocket

    init {
        val url = SERVER.replaceFirst("http", "ws") + path
        val req = Request.Builder().url(url)
        Account.cookie()?.let { req.header("Cookie", it) }
        socket = client.newWebSocket(req.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                open = true
                listener.onOpen(this@Relay)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                listener.onText(this@Relay, msg)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                listener.onBytes(this@Relay, bytes.toByteArray())

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                ended(false, reason.ifEmpty { null })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                ended(true, t.message)
        })
    }

    private fun ended(failed: Boolean, reason: String?) {
        open = false
        if (closed) return
        closed = true
        listener.onClosed(this, failed, reason)
    }

    fun send(msg: JSONObject): Boolean = socket.send(msg.toString())

    fun send(bytes: ByteArray): Boolean = socket.send(bytes.toByteString())

    /** Bytes queued and not yet written. */
    fun queueSize(): Long = socket.queueSize()

    /** Closes from this side; the listener hears nothing more. */
    fun close() {
        closed = true
        open = false
        socket.close(1000, null)
    }

    private companion object {
        val client = Account.http.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
}
