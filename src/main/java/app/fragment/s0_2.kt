package app.fragment

import android.util.Log

// Fragment manager: c its registry of fragments.
class s0_2 {
    val c = FragmentStore(0)
    val pending = ArrayList<Runnable>()

    fun y(action: Runnable, allowStateLoss: Boolean) {
        pending.add(action)
    }

    fun x() {
        val actions = ArrayList(pending)
        pending.clear()
        actions.forEach { it.run() }
    }

    companion object {
        @JvmStatic
        fun J(level: Int) = Log.isLoggable("FragmentManager", level)
    }
}
