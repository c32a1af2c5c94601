// Stand-in for the local notifications plugin's channel helper (not served here): it makes a
// channel's notifications show in full on the lock screen.
package com.dexterous.flutterlocalnotifications

import android.app.Notification
import android.app.NotificationChannel

object a_2 {
    fun r(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
