/*
 * Builds the notification channels, each call returning a new NotificationChannel object, and asks
 * the keyguard to dismiss for an activity.
 */
package notifications

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import channels.NotificationChannelFactory

/**
 * The five channels the reachability service creates, in its order.
 */
object NotificationChannelRegistry {
    fun register() {}

    // Stands where older releases set FLAG_DISMISS_KEYGUARD.
    fun requestDismissKeyguard(keyguardManager: KeyguardManager, activity: Activity) {
        // The empty callback ignores whether dismissal succeeds, fails or is cancelled.
        keyguardManager.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {})
    }

    // The foreground notification posts to this channel.
    fun firstChannel() =
        NotificationChannel("velrerel_reachability", "Background reachability", NotificationManager.IMPORTANCE_LOW)

    /**
     * also applies the description before the channel is returned.
     */
    fun secondChannel() = NotificationChannelFactory.create().also { NotificationChannelFactory.configure(it) }

    /**
     * IncomingRealtimeDispatcher posts call notifications to this id.
     */
    fun thirdChannel() =
        NotificationChannel("velrerel_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH)

    fun fourthChannel() =
        NotificationChannel("velrerel_messages", "Messages", NotificationManager.IMPORTANCE_HIGH)

    /**
     * Default importance, below the call and message channels.
     */
    fun fifthChannel() =
        NotificationChannel("velrerel_missed_calls", "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
}
