/*
 * Queues Runnable actions in order and runs them only when execPendingActions is called.
 */
package app.fragment

import android.util.Log

class FragmentManager {
    val fragmentStore = FragmentStore(0)
    val pendingActions = ArrayList<Runnable>()

    fun enqueueAction(action: Runnable, allowStateLoss: Boolean) {
        pendingActions.add(action)
    }

    fun execPendingActions() {
        // It runs a copy of the queue, so an action queued while these run waits for the next call
        // and does not join this loop.
        val actions = ArrayList(pendingActions)
        pendingActions.clear()
        actions.forEach { it.run() }
    }

    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int) = Log.isLoggable("FragmentManager", level)
    }
}
