/*
 * Keeps a repeating half-hour alarm aimed at VelreRelReachabilityReceiver registered only while
 * stored preferences say the app should stay reachable, and can post a notification that reopens
 * MainActivity. refreshWatchdog asks shouldRunWatchdog, then schedules or cancels. All three alarm
 * PendingIntent lookups use request code 19201, the same receiver class and the same action, so
 * they must stay identical for scheduling to detect, and cancelling to find, the registered alarm.
 */
package app.velrerel.reachability

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import channels.NotificationChannelFactory
import com.example.quantum_velrerel.VelreRelReachabilityReceiver
import com.example.quantum_velrerel.MainActivity
import notifications.NotificationChannelRegistry

object ReachabilityWatchdog {
  /**
   * Can be called on every relevant change: scheduling does nothing when the alarm already exists,
   * and cancelling only logs when it does not.
   */
  fun refreshWatchdog(context: Context, reason: String) {
    if (shouldRunWatchdog(context)) {
      scheduleWatchdog(context, reason)
    } else {
      cancelWatchdog(context, reason)
    }
  }

  /**
   * All five conditions must hold; for example, unset stay_reachable (true), unset airplane_mode
   * (false), a stored URL and only a refresh token give true, while a blank URL gives false.
   */
  fun shouldRunWatchdog(context: Context): Boolean {
    val stayReachable = NotificationPrefs.getBooleanPref(context, "velrerel.reachability.stay_reachable", true)
    val airplaneMode = NotificationPrefs.getBooleanPref(context, "velrerel.reachability.airplane_mode", false)
    val signedOut = NotificationPrefs.getNotificationOwner(context) == "signed_out"
    val websocketUrl = NotificationPrefs.getStringPref(context, "velrerel.reachability.websocket_url", "")
    val accessToken = NotificationPrefs.getStringPref(context, "velrerel.reachability.access_token", "")
    val refreshToken = NotificationPrefs.getStringPref(context, "velrerel.reachability.refresh_token", "")
    return stayReachable &&
      !airplaneMode &&
      !signedOut &&
      !websocketUrl.isBlank() &&
      (!accessToken.isBlank() || !refreshToken.isBlank())
  }

  fun scheduleWatchdog(context: Context, reason: String) {
    // FLAG_NO_CREATE only returns an intent if the alarm is already registered
    val existingIntent = PendingIntent.getBroadcast(
      context,
      19201,
      Intent(context, VelreRelReachabilityReceiver::class.java).apply {
        action = "com.example.quantum_velrerel.REACHABILITY_WATCHDOG"
      },
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )
    // Returning here leaves the current schedule untouched, so repeated calls do not push the next
    // trigger further away.
    if (existingIntent != null) {
      Log.i("VelreRelReachabilityWatchdog", "watchdog already scheduled reason=$reason")
      return
    }

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Elapsed realtime keeps counting through sleep and ignores wall-clock changes.
    val triggerAtMillis = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      19201,
      Intent(context, VelreRelReachabilityReceiver::class.java).apply {
        action = "com.example.quantum_velrerel.REACHABILITY_WATCHDOG"
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The first delivery comes about 30 minutes from now, and the system may shift each repeat to
    // batch alarms; the wakeup type wakes a sleeping device.
    alarmManager.setInexactRepeating(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      triggerAtMillis,
      AlarmManager.INTERVAL_HALF_HOUR,
      pendingIntent
    )
    // 1800000 ms is INTERVAL_HALF_HOUR: 30 × 60 × 1000.
    Log.i("VelreRelReachabilityWatchdog", "watchdog scheduled reason=$reason interval_ms=1800000")
  }

  fun cancelWatchdog(context: Context, reason: String) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      19201,
      Intent(context, VelreRelReachabilityReceiver::class.java).apply {
        action = "com.example.quantum_velrerel.REACHABILITY_WATCHDOG"
      },
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )
    if (pendingIntent != null) {
      alarmManager.cancel(pendingIntent)
      // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in scheduleWatchdog
      // return null afterwards; otherwise a later schedule would log already scheduled and
      // register nothing.
      pendingIntent.cancel()
    }
    Log.i("VelreRelReachabilityWatchdog", "watchdog cancelled reason=$reason")
  }

  fun showRecoveryNotification(context: Context) {
    // From Android 8.0, a notification on a channel that does not exist is not shown, so the
    // channel is created before posting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelRegistry.register()
      val channel = NotificationChannelFactory.create()
      NotificationChannelFactory.configure(channel)
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
    val launchIntent = Intent(context, MainActivity::class.java).apply {
      // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
      // SINGLE_TOP hands the intent to a running MainActivity instead of stacking another.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("velrerel_notification_payload", "reachability_recovery")
    }
    // Request code 19203 keeps this apart from the alarm's 19201, and FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing one.
    val pendingIntent = PendingIntent.getActivity(
      context,
      19203,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, "velrerel_reachability_recovery")
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle("VelreRel background connection stopped")
      .setContentText("Tap to restore calls and messages.")
      .setCategory(NotificationCompat.CATEGORY_ERROR)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The fixed id 19202 makes a second call replace the shown notification rather than add
    // another.
    notificationManager.notify(19202, notification)
    Log.w("VelreRelReachabilityWatchdog", "recovery notification shown")
  }
}
