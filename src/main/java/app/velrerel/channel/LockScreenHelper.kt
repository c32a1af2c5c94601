/*
 * Each method makes a single Activity call and keeps no state, so showing over the lock screen and
 * waking the screen are set separately; both Activity calls exist from API 27.
 */
package app.velrerel.channel

import android.app.Activity

/**
 * Shows an activity over the lock screen and wakes the screen for it, or reverts both.
 */
object LockScreenHelper {
    fun showOverLockScreen(activity: Activity) {
        activity.setShowWhenLocked(true)
    }

    fun hideOverLockScreen(activity: Activity) {
        activity.setShowWhenLocked(false)
    }

    fun turnScreenOn(activity: Activity) {
        activity.setTurnScreenOn(true)
    }

    fun turnScreenOff(activity: Activity) {
        activity.setTurnScreenOn(false)
    }
}
