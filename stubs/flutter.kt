// Stand-in for the Flutter engine's native log: it writes to android.util.Log under the tag "flutter".
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    fun a(message: String) {
        Log.i("flutter", message)
    }
}
