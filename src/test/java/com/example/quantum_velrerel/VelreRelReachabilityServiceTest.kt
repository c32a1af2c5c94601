/*
 * Exercises VelreRelReachabilityService under Robolectric against a MockWebServer that answers the
 * token refresh and upgrades /ws to a WebSocket. Helpers seed preferences through
 * NotificationPrefs, give the device an internet-capable network, and start the service through a
 * ServiceController kept for tearDown. The server-side sockets and received frames are collected
 * in queues filled from okhttp threads. Because the service finishes its work on the main looper,
 * each wait alternates idling that looper with short sleeps until a log line, socket or frame
 * appears. Tokens are unsigned JWTs whose payload carries only an optional exp.
 */
package com.example.quantum_velrerel

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.velrerel.reachability.NotificationPrefs
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class VelreRelReachabilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Filled on okhttp threads as the server side opens and receives; the test thread reads them
     * with blocking polls that time out.
     */
    private val serverSockets = LinkedBlockingQueue<WebSocket>()
    private val frames = LinkedBlockingQueue<String>()
    /**
     * Set whenever a test builds a service, so tearDown destroys it even after a failed assertion.
     */
    private var controller: ServiceController<VelreRelReachabilityService>? = null
    /**
     * The frame the service is expected to send right after connecting, naming background_service
     * as the owner.
     */
    private val ownerFrame = """{"type":"notification_owner","data":{"owner":"background_service"}}"""

    @After
    fun tearDown() {
        controller?.destroy()
        // The channel lives on a shared object, so clearing it keeps one test's channel out of the
        // next.
        VelreRelNativeSignals.channel = null
        server.shutdown()
    }

    /**
     * Only the payload is real Base64url JSON; header and signature are the fixed text x and y.
     * For example, jwt(1) carries exp 1, long past, and jwt(null) carries no exp at all.
     */
    private fun jwt(exp: Long?) = "x." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString((if (exp == null) "{}" else """{"exp":$exp}""").toByteArray()) + ".y"

    /**
     * Expires an hour from now, well outside the two-minute margin in which isTokenExpired already
     * counts a token as expired.
     */
    private fun validToken() = jwt(System.currentTimeMillis() / 1000 + 3600)

    private fun prefs(vararg values: Pair<String, Any>) = NotificationPrefs.putAllPrefs(app, mapOf(*values))

    /**
     * The websocket URL is the server's http URL with its scheme changed to ws, so the socket
     * reaches the same MockWebServer as the refresh.
     */
    private fun reachable(token: String, owner: String = "background_service") = prefs(
        "velrerel.reachability.websocket_url" to server.url("/ws").toString().replaceFirst("http", "ws"),
        "velrerel.reachability.api_base_url" to server.url("/").toString(),
        "velrerel.reachability.access_token" to token,
        "velrerel.reachability.refresh_token" to "refresh-1",
        "velrerel.notification_owner" to owner
    )

    private fun withNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(): VelreRelReachabilityService =
        Robolectric.buildService(VelreRelReachabilityService::class.java).create().startCommand(0, 1)
            .also { controller = it }.get()

    private fun logs(tag: String = "VelreRelReachability") = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Idles the main looper between checks, since the service acts on results there, and fails
     * after 10 seconds naming what it waited for.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * onClosing answers with a normal close (1000), so a close the service starts can complete.
     */
    private val serverListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { serverSockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    private fun openSocket(owner: String = "background_service"): WebSocket {
        withNetwork()
        reachable(validToken(), owner)
        server.enqueue(MockResponse().withWebSocketUpgrade(serverListener))
        start()
        // The !! turns a socket that failed to open within 10 seconds into an immediate failure.
        return serverSockets.poll(10, SECONDS)!!
    }

    // Frames are read one at a time, so once the trailing sync frame is logged the others are handled.
    private fun sendAndDrain(socket: WebSocket, vararg texts: String) {
        // Counts the sync lines already logged plus one, so syncs from earlier drains cannot end
        // this wait.
        val synced = logs().count { it == "websocket inbound type=sync" } + 1
        (texts.toList() + """{"type":"sync"}""").forEach { socket.send(it) }
        await("sync frame") { logs().count { it == "websocket inbound type=sync" } == synced }
    }

    @Test
    fun startWithExpiredTokenRefreshesItThenOpensSocketAndReportsOwner() {
        withNetwork()
        // jwt(1) is long expired, so the service must refresh before connecting. Responses are
        // served in queue order: the refresh body first, then the upgrade.
        reachable(jwt(1))
        val fresh = validToken()
        server.enqueue(MockResponse().setBody("""{"access_token":"$fresh","refresh_token":"refresh-2"}"""))
        server.enqueue(MockResponse().withWebSocketUpgrade(serverListener))
        start()

        val refresh = server.takeRequest(10, SECONDS)!!
        assertEquals("POST /auth/refresh", "${refresh.method} ${refresh.path}")
        assertEquals("refresh-1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        // The socket request must carry the fresh token, not the expired one, plus the client
        // type, reachability and owner parameters.
        assertEquals(
            "/ws?token=$fresh&client_type=android_reachability_service&reachability=1&notification_owner=background_service",
            server.takeRequest(10, SECONDS)!!.path
        )
        // Both tokens from the refresh response are written back to the preferences.
        assertEquals(fresh, NotificationPrefs.getStringPref(app, "velrerel.reachability.access_token", ""))
        assertEquals("refresh-2", NotificationPrefs.getStringPref(app, "velrerel.reachability.refresh_token", ""))
        // The first frame the server receives is the owner report.
        assertEquals(ownerFrame, frames.poll(10, SECONDS))
    }

    @Test
    fun incomingCallWithV2FlagNotifiesOnceAndSignalsDartAndWithoutItDoesNothing() {
        // A started and then backgrounded MainActivity exists first, so a call is expected to
        // surface as a notification.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val socket = openSocket()
        val call = """{"type":"incoming_call","data":{"call_id":"c1","caller_name":"Ann"}}"""
        // Clears the setup logs, so only signals caused by the frames below are counted.
        ShadowLog.clear()

        prefs(VelreRelReachability.KEY_REACHABILITY_V2_ENABLED to true)
        // The same call_id is sent twice while the flag is on; only one notification may result.
        sendAndDrain(socket, call, call)
        prefs(VelreRelReachability.KEY_REACHABILITY_V2_ENABLED to false)
        // With the flag off, a new id c2 must produce neither a notification nor a signal.
        sendAndDrain(socket, call.replace("c1", "c2"))
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "velrerel_calls" }
        // Exactly one call notification, titled with the caller's name from the first frame.
        assertEquals(listOf("Ann"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // Unlike the notification, the signal goes to Dart for every frame while the flag is on.
        val signal = "channel=velrerel/native method=call_signal arguments=incoming_call"
        assertEquals(listOf(signal, signal), logs("FlutterEngine"))
    }

    @Test
    fun noNetworkMissingUrlAndRefusedRefreshEachScheduleAReconnect() {
        // Waits for the service's log line announcing the given reconnect attempt number.
        fun awaitReconnect(attempt: Int) =
            await("reconnect $attempt") { logs().any { it.startsWith("reconnect scheduled attempt=$attempt ") } }
        val looper = shadowOf(Looper.getMainLooper())
        // No network has been granted yet, so the first start is expected to give up and schedule
        // attempt 1.
        reachable(jwt(null))
        start()
        awaitReconnect(1)

        withNetwork()
        prefs("velrerel.reachability.websocket_url" to "")
        // Moving the looper clock 2 s lets the scheduled reconnect run; now the network exists,
        // but the emptied websocket URL stops it, giving attempt 2.
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue("connect delayed: missing websocket url" in logs())
        awaitReconnect(2)

        reachable(jwt(null))
        server.enqueue(MockResponse().setResponseCode(401))
        // Moving the clock 4 s runs the next retry. reachable restored the URL, but a token
        // without exp counts as expired, so the service asks for a refresh, and the 401 leads to
        // attempt 3.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals("/auth/refresh", server.takeRequest(10, SECONDS)!!.path)
        awaitReconnect(3)
    }

    @Test
    fun handshakeFailingBeforeTheSocketIsStoredStillLetsTheRetryConnect() {
        // Each call runs on its own thread, but execute waits up to a second for it to end, so the
        // failing handshake ends before newWebSocket returns.
        val waitingExecutor = object : ThreadPoolExecutor(0, 8, 60, SECONDS, SynchronousQueue()) {
            override fun execute(command: Runnable) {
                val done = CountDownLatch(1)
                super.execute { command.run(); done.countDown() }
                // The wait is capped at one second, so a call that keeps running cannot hold up
                // the caller indefinitely.
                done.await(1, SECONDS)
            }
        }
        withNetwork()
        reachable(validToken())
        // The first connect gets a 500 instead of the upgrade, so the handshake fails; the second
        // response in the queue upgrades.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().withWebSocketUpgrade(serverListener))
        val built = Robolectric.buildService(VelreRelReachabilityService::class.java).also { controller = it }
        // Replaces the service's private httpClient by reflection before create runs, so even the
        // first connect goes through the waiting executor.
        VelreRelReachabilityService::class.java.getDeclaredField("httpClient").apply { isAccessible = true }
            .set(built.get(), OkHttpClient.Builder().dispatcher(Dispatcher(waitingExecutor)).build())
        built.create().startCommand(0, 1)

        // The retry is posted from the failing call's thread, so each check moves the clock on.
        await("retried socket") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            serverSockets.isNotEmpty()
        }
    }

    @Test
    fun secondConnectPromotesHandoffOwnerToBackgroundService() {
        // The stored owner is handoff, yet after connecting the service is expected to report
        // background_service.
        openSocket(owner = "handoff")
        assertEquals(ownerFrame, frames.poll(10, SECONDS))

        // A second start command reconnects: the stored owner has been changed to
        // background_service, and the owner frame is sent again.
        controller!!.startCommand(0, 2)
        assertEquals("background_service", NotificationPrefs.getNotificationOwner(app))
        assertEquals(ownerFrame, frames.poll(10, SECONDS))
    }

    @Test
    fun turnOffActionDisablesReachabilityCancelsWatchdogAndStops() {
        reachable(validToken())
        val service = start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Starting the service schedules exactly one alarm, the watchdog that turning off must
        // cancel.
        assertEquals(1, alarms.scheduledAlarms.size)

        // The foreground notification has a single action; its PendingIntent's saved intent is
        // replayed as start id 2, as a tap on the action would deliver it.
        val turnOff = shadowOf(service).lastForegroundNotification.actions.single().actionIntent
        controller!!.withIntent(shadowOf(turnOff).savedIntent).startCommand(0, 2)

        // The default is true, so this passes only if false was actually stored.
        assertFalse(NotificationPrefs.getBooleanPref(app, "velrerel.reachability.stay_reachable", true))
        // Turning off hands notification ownership back to foreground_ui.
        assertEquals("foreground_ui", NotificationPrefs.getNotificationOwner(app))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tokenCountsAsExpiredWhenMalformedWithoutExpOrWithinTwoMinutes() {
        val now = System.currentTimeMillis() / 1000
        // Expired cases are no dots, a payload that is not Base64url, a payload without exp, and
        // an exp only 60 s away. An exp 300 s away counts as valid.
        assertTrue(VelreRelReachabilityService.isTokenExpired("no-dots"))
        assertTrue(VelreRelReachabilityService.isTokenExpired("x.%%%.y"))
        assertTrue(VelreRelReachabilityService.isTokenExpired(jwt(null)))
        assertTrue(VelreRelReachabilityService.isTokenExpired(jwt(now + 60)))
        assertFalse(VelreRelReachabilityService.isTokenExpired(jwt(now + 300)))
    }
}
