// Replaces the back-navigation dispatcher's events, callbacks and state.
package g1

import app.fragment.FragmentManager
import kotlinx.coroutines.flow.MutableStateFlow

class b_2(val progress: Float)

class g_2(val event: b_2)

class d_2(val fragmentManager: FragmentManager)

class i_2(val callback: d_2)

class e_2 {
    val navigationState = MutableStateFlow<Any?>(null)
    var phase = 0
    var inProgressCallback: i_2? = null
    var startedCallback: d_2? = null

    private val registered = ArrayList<Pair<Int, i_2>>()

    fun addCallback(owner: Any?, callback: Any, priority: Int) {
        registered.add(priority to (callback as? i_2 ?: i_2(callback as d_2)))
    }

    fun lastCallback(priority: Int) = registered.lastOrNull { it.first == priority }?.second
}
