package com.example.quantum_velrerel

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import channels.NotificationChannelFactory
import compat.ForegroundCompat
import notifications.NotificationChannelRegistry
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import app.velrerel.reachability.NotificationPrefs
import reachability.refreshReachabilityWatchdog
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Foreground service that keeps one WebSocket open so incoming calls can reach the device, and
 * retries with backoff until it is stopped or reachability is turned off.
 */
class VelreRelReachabilityService : Service() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; volatile because other threads read it.
         */
        @Volatile
        var running: Boolean = false

        val jsonMediaType = "application/json; charset=utf-8".toMediaType()

        // A token counts as expired when its JWT payload is unreadable, has no exp, or lapses within two minutes.
        fun isTokenExpired(token: String): Boolean {
            val parts = token.split(".")
            val payload = if (parts.size > 1) parts[1] else null
            if (payload == null) return true

            // Bad Base64 or bad JSON lands in getOrDefault, so it counts as expired.
            return runCatching {
                val decoded = String(
                    Base64.decode(payload, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE),
                    Charsets.UTF_8
                )
                val exp = JSONObject(decoded).optLong("exp", 0L)
                // exp is in seconds. With now = 1_000_000 ms, exp must exceed 1_120 s for the
                // token to count as valid.
                !(exp != 0L && exp * 1000L > System.currentTimeMillis() + 120_000L)
            }.getOrDefault(true)
        }

        /**
         * Returns the value of the first key that is neither blank nor the literal text "null".
         * Returns empty when no key matches.
         */
        fun optFirstString(json: JSONObject, vararg keys: String): String {
            for (key in keys) {
                val value = json.optString(key)
                if (value.isNotBlank() && value != "null") return value
            }
            return ""
        }
    }

    val handler = Handler(Looper.getMainLooper())
    /**
     * One client serves both the refresh call and the socket. The 60 s ping lets a silently dead
     * socket fail and reach onFailure.
     */
    val httpClient = OkHttpClient.Builder()
        .pingInterval(60L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    var webSocket: WebSocket? = null
    var stopped = false
    /**
     * Allows only one refresh request in flight. Both Callback branches clear it first.
     */
    var tokenRefreshing = false
    var reconnectAttempt = 0

    override fun onCreate() {
        super.onCreate()
        running = true
        Log.i("VelreRelReachability", "created")
        // Channels exist only from Android O, so older versions return before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        NotificationChannelFactory.prepare()
        val firstChannel = NotificationChannelRegistry.firstChannel()
        NotificationChannelFactory.prepare()
        val secondChannel = NotificationChannelRegistry.secondChannel()
        NotificationChannelFactory.prepare()
        val thirdChannel = NotificationChannelRegistry.thirdChannel()
        com.dexterous.flutterlocalnotifications.a_2.r(thirdChannel)
        NotificationChannelFactory.prepare()
        val fourthChannel = NotificationChannelRegistry.fourthChannel()
        NotificationChannelFactory.prepare()
        val fifthChannel = NotificationChannelRegistry.fifthChannel()
        com.dexterous.flutterlocalnotifications.a_2.r(fifthChannel)
        notificationManager().createNotificationChannels(
            listOf(firstChannel, secondChannel, thirdChannel, fourthChannel, fifthChannel)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.example.quantum_velrerel.DISABLE_REACHABILITY") {
            Log.i("VelreRelReachability", "disable requested from foreground notification")
            // Set first: connect, openWebSocket and scheduleReconnect all bail on stopped, so late
            // callbacks cannot revive the socket.
            stopped = true
            // Persisted so a later sticky restart fails shouldStayReachable and stops instead of
            // reconnecting.
            NotificationPrefs.putAllPrefs(
                this,
                mapOf("velrerel.reachability.stay_reachable" to false)
            )
            NotificationPrefs.getPrefs(this).edit()
                .putString(NotificationPrefs.prefixKey("velrerel.notification_owner"), "foreground_ui")
                .apply()
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val watchdogIntent = Intent(this, VelreRelReachabilityReceiver::class.java)
                .setAction("com.example.quantum_velrerel.REACHABILITY_WATCHDOG")
            // Matches only an existing PendingIntent with this request code and an equal intent.
            // FLAG_NO_CREATE returns null rather than creating one.
            val watchdog = PendingIntent.getBroadcast(
                this,
                19201,
                watchdogIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (watchdog != null) {
                alarmManager.cancel(watchdog)
                watchdog.cancel()
            }
            Log.i("VelreRelReachabilityWatchdog", "watchdog cancelled reason=notification_turn_off")
            // Pending reconnects are dropped before the socket closes, so none can fire
            // afterwards.
            handler.removeCallbacksAndMessages(null)
            webSocket?.close(1000, "reachability disabled")
            webSocket = null
            tokenRefreshing = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Keeps the system from recreating the service after an explicit turn-off.
            return START_NOT_STICKY
        }
        // Any other start clears stopped, including a sticky restart with a null intent.
        stopped = false
        Log.i("VelreRelReachability", "start requested")
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(19202)
        refreshReachabilityWatchdog("service_started")

        val builder = NotificationCompat.Builder(this, "velrerel_reachability")
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("VelreRel is available for calls")
            .setContentText("Background reachability is active")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(createContentIntent(null))
            .addAction(
                applicationInfo.icon,
                "Turn off",
                PendingIntent.getService(
                    this,
                    19002,
                    Intent(this, VelreRelReachabilityService::class.java).setAction("com.example.quantum_velrerel.DISABLE_REACHABILITY"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        val notification = builder.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.start(this, notification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(19_001, notification)
        }

        // Runs after the service is in the foreground. START_STICKY restarts arrive with a null
        // intent and come through here again.
        connect()
        return START_STICKY
    }

    /**
     * Only the stored value "background_service" counts here. "handoff" does not, unlike in
     * currentNotificationOwner.
     */
    fun isBackgroundServiceOwner(): Boolean {
        if (!shouldStayReachable()) return false
        val owner = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.velrerel.notification_owner", "signed_out") ?: "signed_out"
        return owner == "background_service"
    }

    /**
     * All three must hold. A missing stay_reachable counts as true, and a missing airplane_mode as
     * false.
     */
    fun shouldStayReachable(): Boolean {
        return NotificationPrefs.getBooleanPref(this, "velrerel.reachability.stay_reachable", true) &&
            !NotificationPrefs.getBooleanPref(this, "velrerel.reachability.airplane_mode", false) &&
            NotificationPrefs.getNotificationOwner(this) != "signed_out"
    }

    /**
     * Maps the stored owner to the value sent to the server. A missing value gives "signed_out",
     * "handoff" is reported as "background_service", and any unknown value as "foreground_ui".
     */
    fun currentNotificationOwner(): String {
        val owner = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.velrerel.notification_owner", "signed_out") ?: "signed_out"
        return when (owner) {
            "signed_out",
            "airplane_mode",
            "background_service" -> owner
            "handoff" -> "background_service"
            else -> "foreground_ui"
        }
    }

    fun connect() {
        // When reachability is not allowed the service stops rather than retrying.
        if (stopped || !shouldStayReachable()) {
            Log.i("VelreRelReachability", "connect skipped stopped=$stopped shouldRun=${shouldStayReachable()}")
            refreshReachabilityWatchdog("connect_not_allowed")
            stopSelf()
            return
        }
        // A socket already exists, so no second one is opened; only a "handoff" owner is promoted
        // and re-reported.
        if (webSocket != null) {
            if (NotificationPrefs.getNotificationOwner(this) == "handoff") {
                NotificationPrefs.getPrefs(this).edit()
                    .putString(
                        NotificationPrefs.prefixKey("velrerel.notification_owner"),
                        "background_service"
                    )
                    .apply()
                Log.i("VelreRelReachability", "notification owner promoted to background_service")
            }
            reportNotificationOwner()
            return
        }

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val hasNetwork = network?.let { connectivityManager.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // With no active network that has internet capability, connect backs off and retries
        // instead of failing.
        if (!hasNetwork) {
            Log.i("VelreRelReachability", "connect delayed: no network")
            scheduleReconnect()
            return
        }

        val url = NotificationPrefs.getStringPref(this, "velrerel.reachability.websocket_url", "")
        // A missing URL is retried too, so it can be stored later without restarting the service.
        if (url.isBlank()) {
            Log.i("VelreRelReachability", "connect delayed: missing websocket url")
            scheduleReconnect()
            return
        }

        val token = NotificationPrefs.getStringPref(this, "velrerel.reachability.access_token", "")
        // A non-forced refresh still opens the socket directly if a valid token has appeared
        // meanwhile.
        if (token.isBlank() || isTokenExpired(token)) {
            refreshToken(url, force = false)
        } else {
            openWebSocket(url, token)
        }
    }

    fun refreshToken(url: String, force: Boolean) {
        // A second caller returns without scheduling anything; the in-flight request's outcome
        // schedules the next step.
        if (tokenRefreshing) {
            Log.i("VelreRelReachability", "token refresh skipped: already in flight")
            return
        }
        val currentToken = NotificationPrefs.getStringPref(this, "velrerel.reachability.access_token", "")
        if (!force && currentToken.isNotBlank() && !isTokenExpired(currentToken)) {
            openWebSocket(url, currentToken)
            return
        }

        val apiBaseUrl = NotificationPrefs.getStringPref(this, "velrerel.reachability.api_base_url", "")
        val refreshToken = NotificationPrefs.getStringPref(this, "velrerel.reachability.refresh_token", "")

        // Without both values no refresh is possible, so it falls back to the backoff loop.
        if (apiBaseUrl.isBlank() || refreshToken.isBlank()) {
            Log.i("VelreRelReachability", "token refresh unavailable: missing api url or refresh token")
            scheduleReconnect()
            return
        }

        // Set before enqueue so a connect running on another thread in between sees it.
        tokenRefreshing = true
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        val request = Request.Builder()
            .url("${apiBaseUrl.trimEnd('/')}/auth/refresh")
            .method("POST", body.toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()

        Log.i("VelreRelReachability", "token refresh started")
        httpClient.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    tokenRefreshing = false
                    Log.w("VelreRelReachability", "token refresh failed error=${e.javaClass.simpleName}")
                    scheduleReconnect()
                }

                override fun onResponse(call: Call, response: Response) {
                    tokenRefreshing = false
                    // use closes the response on every path, including the early returns.
                    response.use {
                        if (!it.isSuccessful) {
                            Log.w("VelreRelReachability", "token refresh failed status=${it.code}")
                            scheduleReconnect()
                            return
                        }
                        val text = it.body?.string().orEmpty()
                        val json = runCatching { JSONObject(text) }.getOrNull()

                        if (json == null) {
                            Log.w("VelreRelReachability", "token refresh failed: invalid response")
                            scheduleReconnect()
                            return
                        }

                        val nextAccessToken = optFirstString(json, "access_token", "accessToken", "token")
                        // A response without a refresh token keeps the one just sent.
                        val nextRefreshToken = optFirstString(json, "refresh_token", "refreshToken").ifBlank { refreshToken }
                        // Without an access token in the response, the stored one is used and must
                        // still pass the expiry check.
                        val nextToken = nextAccessToken.ifBlank {
                            NotificationPrefs.getStringPref(
                                this@VelreRelReachabilityService,
                                "velrerel.reachability.access_token",
                                ""
                            )
                        }

                        if (nextToken.isBlank() || isTokenExpired(nextToken)) {
                            Log.w("VelreRelReachability", "token refresh failed: missing or expired access token")
                            scheduleReconnect()
                            return
                        }

                        // Both tokens are stored before the socket opens, so the next connect
                        // reads the fresh ones.
                        NotificationPrefs.putAllPrefs(
                            this@VelreRelReachabilityService,
                            mapOf(
                                "velrerel.reachability.access_token" to nextToken,
                                "velrerel.reachability.refresh_token" to nextRefreshToken
                            )
                        )
                        Log.i("VelreRelReachability", "token refresh succeeded")
                        openWebSocket(url, nextToken)
                    }
                }
            }
        )
    }

    // Holds the service's lock while the socket is stored, so a handshake that fails at once
    // clears it only afterwards.
    @Synchronized
    fun openWebSocket(baseUrl: String, token: String) {
        if (stopped || !shouldStayReachable() || webSocket != null) return
        // A base URL that already has a query string gets "&" instead of "?".
        val separator = if ("?" in baseUrl) "&" else "?"
        val notificationOwner = currentNotificationOwner()
        val url =
            "$baseUrl${separator}token=$token&client_type=android_reachability_service&reachability=1&notification_owner=$notificationOwner"

        Log.i("VelreRelReachability", "websocket connecting owner=$notificationOwner")
        // Assigned before the handshake completes, so a concurrent connect sees a socket and opens
        // no duplicate.
        webSocket = httpClient.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A successful open resets the backoff to its 2 s start.
                    reconnectAttempt = 0
                    Log.i("VelreRelReachability", "websocket open")
                    reportNotificationOwner()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        // Since runCatching is inline, this return leaves onMessage; unparsed
                        // messages are ignored.
                        val message = extractRealtimeMessage(text) ?: return
                        Log.i("VelreRelReachability", "websocket inbound type=${message.type}")
                        // Only incoming_call messages are acted on, and only when the v2 flag is
                        // set (default false).
                        if (message.type == "incoming_call" && NotificationPrefs.getBooleanPref(
                                this@VelreRelReachabilityService,
                                VelreRelReachability.KEY_REACHABILITY_V2_ENABLED,
                                false
                            )
                        ) {
                            val data = message.data
                            VelreRelNativeSignals.emit("call_signal", message.rawType)
                            if (data != null) {
                                IncomingRealtimeDispatcher.dispatch(this@VelreRelReachabilityService, data)
                            }
                        }
                    }.onFailure {
                        Log.w("VelreRelReachability", "websocket inbound reject error=${it.javaClass.simpleName}")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i("VelreRelReachability", "websocket closing code=$code")
                    // Answers the server's close with a normal 1000 close.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Clearing the reference lets the next connect open a fresh socket.
                    this@VelreRelReachabilityService.webSocket = null
                    Log.i("VelreRelReachability", "websocket closed code=$code")
                    scheduleReconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    synchronized(this@VelreRelReachabilityService) { this@VelreRelReachabilityService.webSocket = null }
                    Log.w("VelreRelReachability", "websocket failed error=${t.javaClass.simpleName} status=${response?.code ?: 0}")
                    scheduleReconnect()
                }
            }
        )
    }

    fun reportNotificationOwner() {
        val owner = currentNotificationOwner()
        val message = JSONObject()
            .put("type", "notification_owner")
            .put("data", JSONObject().put("owner", owner))
            .toString()
        webSocket?.send(message)
        Log.i("VelreRelReachability", "notification owner reported owner=$owner")
    }

    /**
     * The current socket is always dropped, even when no retry follows.
     */
    fun scheduleReconnect() {
        webSocket?.cancel()
        webSocket = null
        if (stopped || !shouldStayReachable()) return

        reconnectAttempt += 1
        // Linear backoff capped at 30 s: attempt 1 waits 2_000 ms, attempt 5 waits 10_000, and
        // attempt 15 and later wait 30_000.
        val delay = (2_000L * reconnectAttempt).coerceIn(2_000L, 30_000L)
        // Clears any earlier pending connect, so at most one retry is queued.
        handler.removeCallbacksAndMessages(null)
        Log.i("VelreRelReachability", "reconnect scheduled attempt=$reconnectAttempt delay_ms=$delay")
        handler.postDelayed({ connect() }, delay)
    }

    override fun onDestroy() {
        // Set first so callbacks arriving during teardown do not schedule a reconnect.
        stopped = true
        handler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, "service stopped")
        webSocket = null
        running = false
        Log.i("VelreRelReachability", "destroyed")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun notificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Request code is payload.hashCode(), which is 0 for null. With FLAG_UPDATE_CURRENT, an equal
     * payload reuses and updates the same PendingIntent.
     */
    fun createContentIntent(payload: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP routes to an existing MainActivity via onNewIntent instead
            // of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (payload != null) {
                putExtra("velrerel_notification_payload", payload)
            }
        }
        return PendingIntent.getActivity(
            this,
            payload.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
