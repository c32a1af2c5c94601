/*
 * Handles the watchdog alarm broadcast by first refreshing the schedule and then checking whether
 * recovery is needed.
 */
package com.example.quantum_velrerel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.velrerel.reachability.ReachabilityWatchdog

/**
 * Receives the watchdog alarm. When reachability should be on but the service is not running, it
 * asks the user to restore it.
 */
class VelreRelReachabilityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The watchdog test shows refresh keeping one alarm while reachability is allowed and
        // cancelling it otherwise.
        ReachabilityWatchdog.refreshWatchdog(context, "alarm")
        if (ReachabilityWatchdog.shouldRunWatchdog(context) && !VelreRelReachabilityService.running) {
            ReachabilityWatchdog.showRecoveryNotification(context)
        }
    }
}
