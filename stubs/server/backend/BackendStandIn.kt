// Stand-in for the VelreRel backend, which can't be had here: a small working replacement on
// okhttp's MockWebServer, listening on 127.0.0.1. It issues unsigned access tokens for any
// non-blank refresh token (sign-in is not rebuilt), upgrades the realtime endpoint to a WebSocket
// for a token it issued that has not expired, prints each frame it receives, and pushes calls to
// every open socket.
package backend

import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class BackendStandIn : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    // Each issued access token with its expiry in milliseconds.
    val issued = ConcurrentHashMap<String, Long>()
    val sockets = CopyOnWriteArrayList<WebSocket>()

    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    fun apiBaseUrl() = "http://127.0.0.1:${server.port}"

    fun websocketUrl() = "ws://127.0.0.1:${server.port}/realtime"

    override fun dispatch(request: RecordedRequest): MockResponse {
        return when (request.requestUrl?.encodedPath) {
            "/auth/refresh" -> if (request.method == "POST") refresh(request) else MockResponse().setResponseCode(405)
            "/realtime" -> realtime(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun refresh(request: RecordedRequest): MockResponse {
        val refreshToken = runCatching { JSONObject(request.body.readUtf8()).optString("refresh_token") }.getOrDefault("")
        if (refreshToken.isBlank()) return MockResponse().setResponseCode(401)
        val expiresAt = System.currentTimeMillis() + 3_600_000L
        val accessToken = unsignedJwt(JSONObject().put("exp", expiresAt / 1000).put("jti", UUID.randomUUID().toString()))
        issued[accessToken] = expiresAt
        println("backend: access token issued, expires in one hour")
        val body = JSONObject()
            .put("access_token", accessToken)
            .put("refresh_token", UUID.randomUUID().toString())
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    fun realtime(request: RecordedRequest): MockResponse {
        val token = request.requestUrl?.queryParameter("token").orEmpty()
        if ((issued[token] ?: 0L) <= System.currentTimeMillis()) return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.add(webSocket)
                val url = request.requestUrl
                val params = listOf("client_type", "reachability", "notification_owner")
                    .joinToString(" ") { "$it=${url?.queryParameter(it)}" }
                println("backend: socket open with a valid token, $params")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                println("backend: received $text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(webSocket)
                webSocket.close(1000, null)
                println("backend: socket closed code=$code")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(webSocket)
            }
        })
    }

    // Pushes an incoming call to every open socket.
    fun call(callId: String, callerName: String) {
        val frame = JSONObject()
            .put("type", "incoming_call")
            .put("data", JSONObject().put("call_id", callId).put("caller_name", callerName))
            .toString()
        sockets.forEach { it.send(frame) }
        println("backend: pushed $frame to ${sockets.size} socket(s)")
    }

    fun stop() = server.shutdown()

    fun unsignedJwt(payload: JSONObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        return "$header.${encoder.encodeToString(payload.toString().toByteArray())}."
    }
}
