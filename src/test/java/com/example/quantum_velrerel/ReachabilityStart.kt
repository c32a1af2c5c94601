/*
 * Drives the whole app interactively. It seeds the shared preferences the Dart side would leave
 * after sign-in, gives the device an internet-capable network, starts MainActivity and the
 * reachability service, then loops over commands fed by a daemon thread. Between commands, settle
 * keeps running the main looper until nothing new appears, and printNew prints only log lines and
 * notifications not yet shown, tracked through logsShown and posted. The tap and off commands act
 * on the newest entry in posted, so they do nothing until a notification has been printed.
 */
package com.example.quantum_velrerel

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.BackendStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: runs the app under Robolectric as a phone would, against the backend stand-in, and
 * takes commands from standard input: call <id> <caller>, tap, off, quit. Not a test (surefire
 * leaves it out); README's start command runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class ReachabilityStart {
    val app: Application = RuntimeEnvironment.getApplication()
    val backend = BackendStandIn()
    /**
     * Every notification already printed, compared by identity, so each is reported once and tap
     * and off can pick the newest.
     */
    val posted = ArrayList<Notification>()
    /**
     * Number of ShadowLog entries already handled; printNew resumes after them.
     */
    var logsShown = 0

    @Test
    fun run() {
        // The backend must be listening first, because the stored URLs below read its port.
        backend.start()
        // What the Dart side stores after sign-in.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.velrerel.reachability.websocket_url", backend.websocketUrl())
            .putString("flutter.velrerel.reachability.api_base_url", backend.apiBaseUrl())
            .putString("flutter.velrerel.reachability.refresh_token", "signed-in-refresh-token")
            .putString("flutter.velrerel.notification_owner", "background_service")
            .putBoolean("flutter.${VelreRelReachability.KEY_REACHABILITY_V2_ENABLED}", true)
            .commit()
        // Gives the active network the internet capability, so the service sees the device as
        // online.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()
        // Flags 0 and start id 1; the off command later sends start id 2 to the same controller.
        val service = Robolectric.buildService(VelreRelReachabilityService::class.java).create().startCommand(0, 1)
        // A user leaving the app: calls now reach a notification rather than the UI.
        activity.pause().stop()
        // Waits until the service's socket has reached the backend, or until settle's 15-second
        // deadline passes.
        settle { backend.sockets.isNotEmpty() }

        val commands = LinkedBlockingQueue<String>()
        // readLine blocks, so it runs on a daemon thread that feeds the queue; end of input
        // becomes quit, so the loop still ends and cleans up.
        Thread {
            generateSequence(::readLine).forEach(commands::put)
            commands.put("quit")
        }.apply { isDaemon = true }.start()
        while (true) {
            // The 100 ms poll keeps the looper turning while no command arrives, so socket frames
            // are still handled between commands.
            val line = commands.poll(100, TimeUnit.MILLISECONDS)
            if (line == null) {
                settle()
                continue
            }
            println("> $line")
            // A limit of 3 keeps a caller name with spaces whole: "call 7 Ann Lee" gives id 7 and
            // caller "Ann Lee". Missing words fall back to id 1 and Unknown caller.
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "call" -> backend.call(words.getOrElse(1) { "1" }, words.getOrElse(2) { "Unknown caller" })
                "tap" -> posted.lastOrNull()?.contentIntent?.let {
                    // Android delivers the content intent and brings MainActivity to the front.
                    activity.newIntent(shadowOf(it).savedIntent).restart().resume()
                }
                "off" -> posted.lastOrNull { it.channelId == "velrerel_reachability" }?.actions?.first()?.actionIntent?.let {
                    // Replays the first action of the newest velrerel_reachability notification as
                    // start id 2, as a tap on that action would deliver it.
                    service.withIntent(shadowOf(it).savedIntent).startCommand(0, 2)
                    // Android destroys a service that stopped itself.
                    if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
                }
                "quit" -> break
                "" -> {}
                else -> println("commands: call <id> <caller>, tap, off, quit")
            }
            settle()
        }
        // The off command may already have destroyed the service, so it is destroyed here only
        // while running is still set.
        if (VelreRelReachabilityService.running) service.destroy()
        backend.stop()
        // A last settle prints what the app logged while shutting down.
        settle()
    }

    /** Runs the main looper and prints what the app did, until it is quiet and done holds. */
    fun settle(done: () -> Boolean = { true }) {
        // The loop ends once 500 ms pass with nothing new printed and done holds, or after 15 s
        // whatever the state. With the default done, half a second of quiet is enough.
        val deadline = System.currentTimeMillis() + 15_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline && (System.currentTimeMillis() - quietSince < 500 || !done())) {
            // Runs whatever the app has posted to the main thread so far.
            shadowOf(Looper.getMainLooper()).idle()
            if (printNew()) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }

    fun printNew(): Boolean {
        val logs = ShadowLog.getLogs()
        val before = logsShown
        // drop skips the entries already printed; only VelreRel tags and the messenger's
        // FlutterEngine tag are shown, but every entry counts toward logsShown.
        for (log in logs.drop(logsShown)) {
            if (log.tag.startsWith("VelreRel") || log.tag == "FlutterEngine") println("log ${log.tag}: ${log.msg}")
        }
        logsShown = logs.size
        var changed = logsShown != before
        // allNotifications lists every currently posted notification, so the identity check picks
        // out only the new ones.
        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            if (posted.none { it === notification }) {
                posted.add(notification)
                changed = true
                val extras = notification.extras
                println(
                    "notification channel=${notification.channelId} " +
                        "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                        "text=${extras.getCharSequence(Notification.EXTRA_TEXT)}"
                )
            }
        }
        // True when anything new appeared, which restarts settle's quiet timer.
        return changed
    }
}
