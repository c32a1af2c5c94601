/*
 * Promotes a service to the foreground under a fixed notification id; this three-argument
 * startForeground requires API 29.
 */
package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    // The same id as the older path, with the service type the manifest declares.
    fun start(service: Service, notification: Notification) {
        service.startForeground(19_001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
    }
}
