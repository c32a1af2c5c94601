/*
 * Runs MainActivity under Robolectric with a KeyguardManager shadow that records which activity
 * asked to dismiss the keyguard instead of acting on it. Intents are built with or without the
 * notification payload extra. The activity's reaction is read from its shadow flags, from the
 * recorded activity, and from the FlutterEngine log lines the messenger writes for each call sent
 * to Dart. The file-name and location-score helpers are called directly on the companion, with
 * real files in a temporary folder and hand-made Location fixes.
 */
package com.example.quantum_velrerel

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingKeyguardManager::class])
class MainActivityTest {
    @Implements(KeyguardManager::class)
    class RecordingKeyguardManager : ShadowKeyguardManager() {
        @Implementation
        public override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
            // Robolectric creates the shadow instance itself, so the activity is kept in the
            // companion, where the test can read it.
            dismissedFor = activity
        }

        companion object {
            var dismissedFor: Activity? = null
        }
    }

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A null payload leaves the extra out entirely, as a plain launch would.
     */
    fun payloadIntent(payload: String?) =
        Intent().apply { if (payload != null) putExtra("velrerel_notification_payload", payload) }

    @Test
    fun callPayloadShowsOverLockScreenAndOtherIntentsRevert() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, payloadIntent("call:7")).setup()
        val activity = controller.get()
        val shadow = shadowOf(activity)
        assertTrue(shadow.getShowWhenLocked())
        assertTrue(shadow.getTurnScreenOn())
        assertSame(activity, RecordingKeyguardManager.dismissedFor)

        // On the same activity, a payload that is not a call must clear both lock-screen flags
        // again.
        controller.newIntent(payloadIntent("reachability_recovery"))
        assertFalse(shadow.getShowWhenLocked())
        assertFalse(shadow.getTurnScreenOn())
    }

    @Test
    fun onNewIntentForwardsOnlyNonBlankPayloadsToDart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drops the logs from setup, so the assertion sees only what the blank intent and the
        // call:9 intent sent; the blank one must send nothing.
        ShadowLog.clear()
        controller.newIntent(payloadIntent(" "))
        controller.newIntent(payloadIntent("call:9"))
        val forwarded = ShadowLog.getLogsForTag("FlutterEngine").map { it.msg }
        assertEquals(listOf("channel=velrerel/native method=notificationPayload arguments=call:9"), forwarded)
    }

    @Test
    fun uniqueFileNameCountsUpBeforeTheLastDot() {
        val dir = folder.root
        // With no clash the name comes back unchanged. Once my.report.pdf and my.report (1).pdf
        // are taken, the counter goes before the last dot and becomes (2), and a name without a
        // dot gets the counter at its end.
        assertEquals("my.report.pdf", MainActivity.uniqueFileName(dir, "my.report.pdf"))
        folder.newFile("my.report.pdf")
        folder.newFile("my.report (1).pdf")
        assertEquals("my.report (2).pdf", MainActivity.uniqueFileName(dir, "my.report.pdf"))
        folder.newFile("notes")
        assertEquals("notes (1)", MainActivity.uniqueFileName(dir, "notes"))
    }

    @Test
    fun locationScorePenalizesAgeAndExtraAccuracy() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val old = Location("gps").apply { time = System.currentTimeMillis() - 30_500; accuracy = 25f }
        // A fix 30.5 s old with accuracy 25 against a wanted 10 is expected to score -45, while
        // one dated a minute ahead with accuracy 5 scores exactly 0.
        assertEquals(-45f, MainActivity.locationScore(activity, old, 10f), 0f)
        val future = Location("gps").apply { time = System.currentTimeMillis() + 60_000; accuracy = 5f }
        assertEquals(0f, MainActivity.locationScore(activity, future, 10f), 0f)
    }
}
