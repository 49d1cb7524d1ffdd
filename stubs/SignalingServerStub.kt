// Stand-in for the signaling server (a server that commands other machines): a WebSocket endpoint on 127.0.0.1, built on OkHttp's mockwebserver. It records every text the app sends and sends whatever server message its caller gives; it answers nothing by itself.
package net.cyralin.lirawebrtc

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SignalingServerStub {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val closed = CopyOnWriteArrayList<WebSocket>()

    /** Every text the app sent, in order, over all connections. */
    val received = CopyOnWriteArrayList<String>()

    val connections: Int get() = sockets.size

    /** Starts listening and returns the ws:// URL the app is to use. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets += webSocket
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    received += text
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    closed += webSocket
                }
            })
        }
        server.start(0)
        return "ws://127.0.0.1:${server.port}/"
    }

    /** Sends a server message {"msg_type": type, "msg_values": values} on the newest connection. */
    fun send(type: String, values: String = "{}") {
        sockets.last().send("""{"msg_type":"$type","msg_values":$values}""")
    }

    /** Stops the server at once, dropping its connections as a lost network does. */
    fun dropConnections() {
        server.shutdown()
        sockets.clear()
    }

    /** Waits until a received text matches, and returns it. */
    fun await(timeoutMs: Long = 5000, predicate: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received.firstOrNull(predicate)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No matching text received; got $received")
    }

    fun shutdown() {
        sockets.forEach { it.close(1000, "Server stopped") }
        val end = System.currentTimeMillis() + 2000
        while (closed.size < sockets.size && System.currentTimeMillis() < end) Thread.sleep(10)
        server.shutdown()
    }
}
