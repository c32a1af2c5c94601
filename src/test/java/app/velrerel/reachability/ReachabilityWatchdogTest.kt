/*
 * Checks that refreshWatchdog keeps a single repeating alarm only while reachability is allowed.
 * It also checks that the alarm receiver posts the recovery notification only once the service has
 * stopped.
 */
package app.velrerel.reachability

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.example.quantum_velrerel.VelreRelReachabilityReceiver
import com.example.quantum_velrerel.VelreRelReachabilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReachabilityWatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the alarms currently scheduled in Robolectric's shadow AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Stores a socket URL, a refresh token and the background_service owner before each test, the
     * state in which refresh schedules the alarm.
     */
    @Before
    fun allowReachability() = NotificationPrefs.putAllPrefs(
        app,
        mapOf(
            "velrerel.reachability.websocket_url" to "wss://example.test/ws",
            "velrerel.reachability.refresh_token" to "refresh-1",
            "velrerel.notification_owner" to "background_service"
        )
    )

    @Test
    fun refreshKeepsOneAlarmWhileAllowedAndCancelsItOtherwise() {
        ReachabilityWatchdog.refreshWatchdog(app, "test")
        ReachabilityWatchdog.refreshWatchdog(app, "test")
        // Two refreshes still leave one alarm, repeating every 1,800,000 ms, which is 30 minutes.
        assertEquals(listOf(1_800_000L), alarms.map { it.interval })

        // Turning airplane mode on makes the next refresh cancel the alarm.
        NotificationPrefs.putAllPrefs(app, mapOf("velrerel.reachability.airplane_mode" to true))
        ReachabilityWatchdog.refreshWatchdog(app, "test")
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun receiverShowsRecoveryNotificationOnlyWhileServiceIsNotRunning() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarm = Intent(app, VelreRelReachabilityReceiver::class.java)
        val service = Robolectric.buildService(VelreRelReachabilityService::class.java).create()
        VelreRelReachabilityReceiver().onReceive(app, alarm)
        // A created service counts as running, so no recovery notification 19202 is posted.
        assertNull(notifications.getNotification(19202))

        service.destroy()
        // After destroy, the same broadcast posts notification 19202.
        VelreRelReachabilityReceiver().onReceive(app, alarm)
        assertEquals(
            "VelreRel background connection stopped",
            notifications.getNotification(19202).extras.getString(Notification.EXTRA_TITLE)
        )
    }
}
