/*
 * Holds the preference key that turns reachability v2 on.
 */
package com.example.quantum_velrerel

object VelreRelReachability {
    // Read through NotificationPrefs, so stored as flutter.velrerel.reachability.v2_enabled.
    const val KEY_REACHABILITY_V2_ENABLED = "velrerel.reachability.v2_enabled"
}
