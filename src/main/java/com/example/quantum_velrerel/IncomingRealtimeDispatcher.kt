/*
 * Turns an incoming-call frame into at most one high-priority call notification per call id,
 * posted on the velrerel_calls channel. Frames without an id, frames arriving while
 * MainActivity.visible is set, and repeats already marked in NotificationPrefs all return early
 * without posting.
 */
package com.example.quantum_velrerel

import android.util.Log
import androidx.core.app.NotificationCompat
import app.velrerel.reachability.NotificationPrefs
import org.json.JSONObject

/**
 * Posts the incoming-call notification for an incoming_call frame's data.
 */
object IncomingRealtimeDispatcher {
    fun dispatch(service: VelreRelReachabilityService, data: JSONObject) {
        val callId = VelreRelReachabilityService.optFirstString(data, "call_id", "callId")
        if (callId.isBlank()) {
            Log.w("VelreRelReachability", "incoming call dropped: missing call id")
            return
        }
        // While the UI is on screen it got the call through the native signal.
        if (MainActivity.visible) return
        // The same key marks the call as notified, tags the content intent and, once hashed, gives
        // the notification id.
        val dedupKey = "call:$callId"
        // One notification per call, however often the frame arrives.
        if (!NotificationPrefs.tryMarkNotified(service, dedupKey)) return
        val callerName = VelreRelReachabilityService.optFirstString(data, "caller_name", "callerName")
        val notification = NotificationCompat.Builder(service, "velrerel_calls")
            .setSmallIcon(service.applicationInfo.icon)
            .setContentTitle(callerName)
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(service.createContentIntent(dedupKey))
            .build()
        // The prefs test shows hashDedupKey gives an id from 1 to 536870911 and the same id every
        // time, so reposting a call replaces its notification.
        service.notificationManager().notify(NotificationPrefs.hashDedupKey(dedupKey), notification)
        Log.i("VelreRelReachability", "incoming call notification posted call_id=$callId")
    }
}
