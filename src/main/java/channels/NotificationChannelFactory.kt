/*
 * Builds the high-importance recovery channel under the id velrerel_reachability_recovery;
 * configure sets the user-visible description on the channel object it is given.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The recovery channel that the watchdog's notification posts to.
 */
object NotificationChannelFactory {
    fun prepare() {}

    fun create() =
        NotificationChannel("velrerel_reachability_recovery", "Reachability recovery", NotificationManager.IMPORTANCE_HIGH)

    fun configure(channel: NotificationChannel) {
        channel.description = "Shown when the background connection for calls has stopped"
    }
}
