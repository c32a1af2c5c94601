// Stand-in for Flutter's MethodChannel: invokeMethod hands the call to the engine's messenger.
// No Dart runs here, so no result ever comes back.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result

    fun invokeMethod(method: String, arguments: Any?, result: Result?) {
        messenger.send(name, method, arguments)
    }
}
