// Replaces the window library's layout tracker.
package u1

import android.app.Activity
import app.flow.SuspendCollector

class WindowInfoTrackerImpl(val backend: v1.WindowBackend) {
    fun windowLayoutInfo(activity: Activity) = a5.CallbackFlowBuilder(SuspendCollector(this, activity, null, 3))
}

class Unregister(mode: Int, private val tracker: WindowInfoTrackerImpl, private val listener: h3.LayoutListener) : () -> Unit {
    override fun invoke() = tracker.backend.unregisterLayoutChangeCallback(listener)
}
