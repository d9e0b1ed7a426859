// Replaces the back-navigation dispatcher's events, callbacks and state.
package g1

import app.fragment.FragmentManager
import kotlinx.coroutines.flow.MutableStateFlow

class BackEvent(val progress: Float)

class BackInProgress(val event: BackEvent)

class BackCallback(val fragmentManager: FragmentManager)

class PriorityCallback(val callback: BackCallback)

class BackDispatcherState {
    val navigationState = MutableStateFlow<Any?>(null)
    var phase = 0
    var inProgressCallback: PriorityCallback? = null
    var startedCallback: BackCallback? = null

    private val registered = ArrayList<Pair<Int, PriorityCallback>>()

    fun addCallback(owner: Any?, callback: Any, priority: Int) {
        registered.add(priority to (callback as? PriorityCallback ?: PriorityCallback(callback as BackCallback)))
    }

    fun lastCallback(priority: Int) = registered.lastOrNull { it.first == priority }?.second
}
