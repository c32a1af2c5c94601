/*
 * Queues each signal on the main looper and sends it through whatever channel is set when the
 * queued task runs.
 */
package com.example.quantum_velrerel

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Hands native signals to Dart on the channel that MainActivity creates.
 */
object VelreRelNativeSignals {
    /**
     * Volatile so that a channel set on another thread is seen by the main-thread task that reads
     * it.
     */
    @Volatile
    var channel: MethodChannel? = null
    val mainHandler = Handler(Looper.getMainLooper())

    // Channels are called on the main thread; with no channel yet the signal is dropped.
    fun emit(name: String, value: Any?) {
        mainHandler.post {
            val current = channel
            if (current == null) {
                Log.w("VelreRelNativeSignals", "signal dropped: no channel name=$name")
            } else {
                // No result callback is passed, so Dart's reply or error is not observed.
                current.invokeMethod(name, value, null)
            }
        }
    }
}
