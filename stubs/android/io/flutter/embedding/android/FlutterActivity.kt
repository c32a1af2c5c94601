// Stand-in for the Flutter embedding's host activity (the Flutter engine is a host program that is
// not served here). It creates an engine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's, no FlutterView is set as content.
        configureFlutterEngine(FlutterEngine())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
