// Replaces the coroutines library's mutex, over kotlinx-coroutines.
package e5

import h4.callCps
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class e_2 : Mutex by Mutex() {
    suspend fun c() = lock(null)

    fun e(owner: Any?) = unlock(owner)

    suspend fun b(block: (Any?, Any?) -> Any?): Any? = withLock { callCps { block(null, it) } }
}
