// Stand-in for the Flutter engine's Dart executor. No Dart runs here: its messenger logs each
// message it is handed (tag "FlutterEngine"), which is how a run sees what reached Dart.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger { channel, method, arguments ->
        Log.i("FlutterEngine", "channel=$channel method=$method arguments=$arguments")
    }
}
