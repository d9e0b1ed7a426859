// Replaces the window library's layout tracker.
package u1

import android.app.Activity
import app.flow.SuspendCollector

class b_2(val backend: v1.a_2) {
    fun windowLayoutInfo(activity: Activity) = a5.CallbackFlowBuilder(SuspendCollector(this, activity, null, 3))
}

class i_2(mode: Int, private val tracker: b_2, private val listener: h3.l_2) : () -> Unit {
    override fun invoke() = tracker.backend.unregisterLayoutChangeCallback(listener)
}
