/*
 * Lets any Context refresh the watchdog alarm, passing a reason string.
 */
package reachability

import android.content.Context
import app.velrerel.reachability.ReachabilityWatchdog

fun Context.refreshReachabilityWatchdog(reason: String) {
    ReachabilityWatchdog.refreshWatchdog(this, reason)
}
