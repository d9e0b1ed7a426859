// Stand-in for the device's window service: a layout is reported to it by calling report.
package v1

import android.app.Activity
import java.util.concurrent.Executor

class WindowBackend {
    private val layouts = HashMap<Activity, List<*>>()

    val listeners = LinkedHashMap<h3.LayoutListener, Pair<Activity, Executor>>()

    @Synchronized
    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, listener: h3.LayoutListener) {
        listeners[listener] = activity to executor
        val layout = layouts[activity] ?: emptyList<Any?>()
        executor.execute { listener.accept(layout) }
    }

    @Synchronized
    fun report(activity: Activity, layout: List<*>) {
        layouts[activity] = layout
        for ((listener, registration) in listeners) {
            if (registration.first === activity) registration.second.execute { listener.accept(layout) }
        }
    }

    @Synchronized
    fun unregisterLayoutChangeCallback(listener: h3.LayoutListener) {
        listeners.remove(listener)
    }
}
