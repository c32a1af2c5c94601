// Stand-in for the Flutter engine's messenger: it takes a method call for a channel.
package io.flutter.plugin.common

fun interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?)
}
