// Replaces the back-navigation dispatcher's events, callbacks and state.
package g1

import app.fragment.FragmentManager
import kotlinx.coroutines.flow.MutableStateFlow

class b_2(val progress: Float)

class g_2(val event: b_2)

class d_2(val d: FragmentManager)

class i_2(val d: d_2)

class e_2 {
    val a = MutableStateFlow<Any?>(null)
    var g = 0
    var f: i_2? = null
    var h: d_2? = null

    private val registered = ArrayList<Pair<Int, i_2>>()

    fun a(owner: Any?, callback: Any, priority: Int) {
        registered.add(priority to (callback as? i_2 ?: i_2(callback as d_2)))
    }

    fun c(priority: Int) = registered.lastOrNull { it.first == priority }?.second
}
